package app.parse

import io.xberg.treesitterlanguagepack.Node
import io.xberg.treesitterlanguagepack.TreeSitterLanguagePack

/**
 * Parses source code into a [ParseResult]. Uses [TreeSitterParser] when it is available;
 * otherwise falls back to the Tree-sitter language pack binding, run through [ParseThrottle].
 *
 * [parseStrict] returns the tree with no node filtering.
 */
object SourceParser2 {

    fun parse(lang: String, source: String): ParseResult = if (TreeSitterParser.isAvailable) TreeSitterParser.parse(lang, source) else {
        ParseThrottle.runThrottled { parseFallback(source, lang) }
    }

    /** As [parse] but with no node filtering — for callers that need parser node names/spans. */
    fun parseStrict(lang: String, source: String): ParseResult = if (TreeSitterParser.isAvailable) TreeSitterParser.parse(lang, source, keepSource = true) else {
        ParseThrottle.runThrottled { parseFallbackStrict(source, lang) }
    }

    /**
     * Walks the tree with one cursor in pre-order and rebuilds it as SyntaxNodes. The UTF-8 bytes
     * are kept so that ParseResult can slice node text by byte offsets.
     */
    fun parseTree(lang: String, source: String, strict: Boolean = false): ParseResult {
        val bytes = source.toByteArray()
        TreeSitterLanguagePack.getParser(lang).use { parser ->
            val tree = parser.parse(source).orElseThrow { IllegalStateException("Tree-sitter returned no tree for $lang") }
            tree.use {
                tree.rootNode().use { rootNode ->
                    val hasError = rootNode.hasError()
                    tree.walk().use { cursor ->
                        val rootPn = cursor.node().use { node ->
                            buildNode(node, fieldName = null, strict = strict, named = true)
                        }
                        // Stack of open ancestors; a null entry stands for a skipped node.
                        val stack = arrayListOf<SyntaxNode?>(rootPn)

                        // Never fails, because the root entry is never null.
                        fun lastNonNullNode(list: ArrayList<SyntaxNode?>): SyntaxNode = list.asReversed().firstNotNullOf { it }

                        // Visit current node; if named (or strict), add it to the nearest non-skipped
                        // ancestor and return the new SyntaxNode so caller can push it. Returns null when skipped.
                        fun visitNode(): SyntaxNode? = cursor.node().use { node ->
                            val isNamed = node.isNamed()
                            // Unnamed nodes are dropped outside strict mode. Null is still pushed
                            // so that stack depth keeps matching cursor depth.
                            if (!isNamed && !strict) {
                                null
                            } else {
                                val fieldName = cursor.fieldName().orElse(null)
                                val child = buildNode(node, fieldName, strict = strict, named = isNamed)
                                // A skipped node's children attach to its nearest kept ancestor.
                                lastNonNullNode(stack).addChild(child)
                                child
                            }
                        }

                        // Descends if it can, else moves to the next sibling, else climbs until a
                        // sibling exists.
                        while (true) {
                            if (cursor.gotoFirstChild()) {
                                stack.add(visitNode())
                                continue
                            }
                            while (!cursor.gotoNextSibling()) {
                                if (!cursor.gotoParent()) {
                                    // gotoParent fails only at the root, so the walk is complete.
                                    // Returning here still closes every enclosing use block.
                                    return ParseResult(rootPn, bytes, hasError)
                                }
                                // Closing an ancestor — drop it from the stack.
                                stack.removeAt(stack.lastIndex)
                            }
                            // After gotoNextSibling(), pop self (siblings share the parent) and
                            // hang the new sibling off the same still-open parent.
                            stack.removeAt(stack.lastIndex)
                            stack.add(visitNode())
                        }
                    }
                }
            }
        }
    }

    // The fallback binding cannot parse embedded NUL characters.
    private fun parseFallback(source: String, lang: String): ParseResult {
        // Throws IllegalArgumentException before any native parser is created.
        require('\u0000' !in source) { "The fallback Tree-sitter binding cannot parse embedded NULs" }
        return parseTree(lang, source)
    }

    private fun parseFallbackStrict(source: String, lang: String): ParseResult {
        require('\u0000' !in source) { "The fallback Tree-sitter binding cannot parse embedded NULs" }
        return parseTree(lang, source, strict = true)
    }

    /**
     * kindId is masked to its low 16 bits, so a sign-extended -1 reads as 65535.
     */
    private fun buildNode(
        node: Node,
        fieldName: String?,
        strict: Boolean,
        named: Boolean,
    ): SyntaxNode {
        val kind = node.kind()
        val start = node.startByte().toInt()
        val end = node.endByte().toInt()
        // Tree-sitter rows are zero-based, so 1 is added to make 1-based lines.
        val startLine = node.startPosition().row().toInt() + 1
        val endPos = node.endPosition()
        val rawEndLine = endPos.row().toInt() + 1
        // Clamp end-line when the node terminates at column 0 → use the prior line.
        val endLine = if (endPos.column() == 0L && rawEndLine > node.startPosition().row().toInt() + 1) {
            rawEndLine - 1
        } else {
            rawEndLine
        }
        // The extra and missing flags are only recorded in strict mode.
        return SyntaxNode(
            kind = kind,
            fieldName = fieldName,
            startByte = start,
            endByte = end,
            startLine = startLine,
            endLine = endLine,
            isNamed = named,
            isExtra = strict && node.isExtra(),
            isMissing = strict && node.isMissing(),
            kindId = node.kindId() and 0xFFFF,
        )
    }
}
