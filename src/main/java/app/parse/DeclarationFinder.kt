package app.parse

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.declaration.Declaration
import com.altatix.sourceparser.declaration.DeclaredMember
import com.altatix.sourceparser.usage.UsagePlace

/**
 * Finds the declaration enclosing a source position; a syntactic lookup, not a semantic scope analysis.
 */
object DeclarationFinder {

    /**
     * innermost declaration node that contains [place].
     * returns null when no declaration encloses the place.
     *
     * unknown languages yield null.
     */
    fun findDeclaration(path: String, content: String, place: UsagePlace, language: Language?): Declaration? {
        // An unknown language or a parser exception yields null.
        val context = openContext(path, content, language) ?: return null
        // A place outside the content yields null.
        val offset = context.source.toOffset(place) ?: return null

        // walk up from the innermost node to the enclosing declaration
        var node = context.tree.root.findInnermostAt(offset) ?: return null
        // Reaching the root without a declaration yields null.
        while (!context.isDeclaration(node)) {
            node = node.parent ?: return null
        }

        return context.toDeclaration(node)
    }

    /**
     * finds the member named [name] inside the nearest type that encloses [place] (method inside class).
     */
    fun findDeclarationNamed(
        path: String,
        content: String,
        place: UsagePlace,
        name: String,
        language: Language?,
    ): Declaration? {
        val context = openContext(path, content, language) ?: return null
        val offset = context.source.toOffset(place) ?: return null

        var node = context.tree.root.findInnermostAt(offset) ?: return null
        // nearest enclosing type
        while (node.kind !in context.language.types) {
            node = node.parent ?: return null
        }
        // With several declarations of the same name, the first in source order wins.
        val member = context.collectDeclarations(node).firstOrNull { context.nameOf(it) == name } ?: return null
        return context.toDeclaration(member)
    }

    private fun openContext(path: String, content: String, language: Language?): ParseContext? {
        // An explicit language takes precedence over detection from the path.
        val lang = language ?: Language.fromPath(path) { content } ?: return null
        val tree = runCatching { SourceParser.parse(lang.id, content) }.getOrElse { return null }
        return ParseContext(lang, tree, SourceIndex(content), content.lines())
    }

    /** node kinds that carry a declaration's name */
    private val identifierTypes = setOf(
        "identifier",
        "simple_identifier",
        "type_identifier",
        "property_identifier",
        "field_identifier",
        "constant",
        "name",
    )

    /** node kinds (as substrings) of annotations that lead a declaration, besides comments */
    private val leadingKinds = listOf("annotation", "attribute", "decorator")

    /**
    * everything needed to inspect declarations of one parsed file and its text.
    */
    private class ParseContext(val language: Language, val tree: ParseResult, val source: SourceIndex, val lines: List<String>) {

        // The suffix rule needs a parent, so the root never counts as a declaration by suffix
        // alone.
        fun isDeclaration(node: SyntaxNode): Boolean = node.kind in language.types ||
            (node.kind in language.functions) ||
            (
                node.parent != null && (
                        node.kind.endsWith("_declaration") || node.kind.endsWith("_definition") ||
                            node.kind.endsWith("_signature")
                        )
                )

        /** named declarations below [node], in source order; descent stops at declarations and at nested
         * [Language.functions], so local functions are not reported as members of the enclosing declaration. */
        fun collectDeclarations(node: SyntaxNode): List<SyntaxNode> {
            val out = mutableListOf<SyntaxNode>()

            val queue = ArrayDeque<SyntaxNode>()

            // Reversed insertion with removeLast makes this a stack, so output follows source
            // order.
            queue.addAll(node.children.reversed())

            while (queue.isNotEmpty()) {
                val child = queue.removeLast()
                when {
                    // Named declarations are not descended into, so only the outermost level of
                    // members is reported; unnamed ones are looked through.
                    isDeclaration(child) && nameOf(child) != null -> out.add(child)

                    // do not descend into nested functions
                    language.functions.contains(child.kind) -> Unit

                    else -> queue.addAll(child.children.reversed())
                }
            }

            return out
        }

        /** declared name of [declaration], or null when it has no name node. */
        fun nameOf(declaration: SyntaxNode): String? = nameNode(declaration)?.let { tree.textOf(it).trim() }

        private fun nameNode(declaration: SyntaxNode): SyntaxNode? {
            declaration.findChildByField("name")?.let { return it }
            // a decorated definition is named by the definition it wraps, not by a decorator
            declaration.findChildByField("definition")?.let { return nameNode(it) }
            // a C-style declarator holds the name, ahead of a return type such as `Widget make()`; the scope
            // that qualifies it (`Box<T>::reset`) is no part of the name
            declaration.findChildByField("declarator")?.descendants()
                ?.firstOrNull { it.kind in identifierTypes && it.ancestors().none { a -> a.fieldName == "scope" } }?.let { return it }
            // a C# variable declaration is named by its declarator, not by the type ahead of it (`Foo foo;`)
            declaration.findChildByKind("variable_declaration", "variable_declarator")?.let { nameNode(it) }?.takeIf { it.kind in identifierTypes }?.let { return it }

            // Children and grandchildren are checked breadth-first; bodies and blocks are not
            // expanded, so an identifier used inside a body is not taken as the name.
            val queue = ArrayDeque((declaration.children).map { it to 1 })

            while (queue.isNotEmpty()) {
                val (node, depth) = queue.removeFirst()
                if (node.kind in identifierTypes) return node
                if (depth < 2 && !node.kind.contains("body") && !node.kind.contains("block")) {
                    queue.addAll(node.children.map { it to depth + 1 })
                }
            }
            return null
        }

        fun toDeclaration(node: SyntaxNode): Declaration {
            val isContainer = node.kind in language.types

            val name = nameOf(node) ?: node.kind

            // start line extended upward over directly adjacent preceding comments and annotations
            fun declarationStart(node: SyntaxNode): Int {
                val parent = node.parent ?: return node.startLine

                val children = parent.children

                var start = node.startLine

                var index = children.indexOf(node) - 1

                while (index >= 0 && (children[index].isComment() || leadingKinds.any { it in children[index].kind }) &&
                    children[index].endLine >= start - 1
                ) { //adjacent (no blank line)
                    start = children[index].startLine
                    index--
                }

                return start
            }

            return Declaration(
                name, node.kind, declarationStart(node),
                nameNode(node)?.startLine ?: node.startLine, node.endLine,

                isContainer, if (isContainer) {
                    collectDeclarations(node).map { child ->
                        val memberName = nameOf(child) ?: child.kind

                        DeclaredMember(
                            memberName, child.kind, child.startLine,
                            lines.getOrNull(child.startLine - 1)?.trim().orEmpty()
                        )
                    }
                } else {
                    emptyList()
                }
            )
        }
    }
}
