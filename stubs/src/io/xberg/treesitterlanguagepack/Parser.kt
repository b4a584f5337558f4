// Stand-in for the language pack's parser: parses with the tree-sitter runtime (org.treesitter)
// and copies the result into the plain tree that Tree, TreeCursor and Node walk. Without a
// language it parses with one of the stand-in's own parsers (JustParser, DockerfileParser).
package io.xberg.treesitterlanguagepack

import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSReader
import org.treesitter.TSTree
import org.treesitter.TSTreeCursor
import java.util.Optional

/** Parses with [language], or with the stand-in's own parser [handWritten] when it is null. */
class Parser internal constructor(language: TSLanguage?, private val handWritten: ((ByteArray) -> Syntax)? = null) : AutoCloseable {
    private val native: TSParser? = language?.let { lang ->
        TSParser().also {
            if (!it.setLanguage(lang)) {
                it.close()
                throw IllegalStateException("The tree-sitter runtime refused the grammar (ABI ${lang.abiVersion()})")
            }
        }
    }

    /** The tree of [source], or empty when tree-sitter gives none. */
    fun parse(source: String): Optional<Tree> {
        val bytes = source.toByteArray(Charsets.UTF_8)
        val parser = native ?: return Optional.of(Tree(handWritten!!(bytes)))
        // A reader hands tree-sitter the UTF-8 bytes themselves, so offsets and columns are UTF-8
        // bytes (parseStringEncoding sends Java's modified UTF-8, which miscounts characters
        // outside the BMP).
        val reader = TSReader { buffer, offset, _ ->
            val count = (bytes.size - offset).coerceIn(0, buffer.size)
            System.arraycopy(bytes, offset, buffer, 0, count)
            count
        }
        val buffer = ByteArray(bytes.size.coerceIn(1, 1 shl 16))
        val tree = parser.parse(buffer, null, reader, TSInputEncoding.TSInputEncodingUTF8) ?: return Optional.empty()
        return tree.use { Optional.of(Tree(copy(it))) }
    }

    override fun close() {
        native?.close()
    }

    /** Copies [tree] into a plain tree, walking it with one cursor in pre-order. */
    private fun copy(tree: TSTree): Syntax {
        val kinds = HashMap<Int, String>()
        fun plain(node: TSNode, field: String?): Syntax {
            val start = node.startPoint
            val end = node.endPoint
            return Syntax(
                kind = kinds.getOrPut(node.symbol) { node.type }, kindId = node.symbol, field = field,
                startByte = node.startByte, endByte = node.endByte,
                startRow = start.row, startColumn = start.column, endRow = end.row, endColumn = end.column,
                named = node.isNamed, extra = node.isExtra, missing = node.isMissing, error = node.hasError(),
            )
        }
        TSTreeCursor(tree.rootNode).use { cursor ->
            val root = plain(cursor.currentNode(), null)
            // The open ancestors of the cursor's node, the node itself last.
            val open = arrayListOf(root)
            while (true) {
                if (!cursor.gotoFirstChild()) {
                    while (!cursor.gotoNextSibling()) {
                        if (!cursor.gotoParent()) return root
                        open.removeAt(open.lastIndex)
                    }
                    open.removeAt(open.lastIndex)
                }
                val child = plain(cursor.currentNode(), cursor.currentFieldName())
                open.last().children.add(child)
                open.add(child)
            }
        }
    }
}
