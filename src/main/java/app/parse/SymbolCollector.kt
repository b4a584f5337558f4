/*
 * Walks one parse tree depth-first on an explicit stack and turns type declarations and matched
 * definitions into symbols, and call nodes into calls. Each Task carries the inherited parent
 * name, the innermost enclosing symbol and whether it is inside a scoping type. Type names from
 * DeclarationResolver rename the parent for a node's subtree and yield non-callable symbols.
 * Definitions matched by SymbolExtractor yield callable symbols, and call nodes below them get
 * those symbols as caller. Results pile up in the public lists, so a second collect() call appends
 * everything again.
 */
package app.parse

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedCall
import com.altatix.sourceparser.parse.ParsedSymbol

/**
 * Single-pass collector for definitions and call sites from one parse tree.
 */
class SymbolCollector(
    private val filePath: String,
    private val language: Language,
    private val tree: ParseResult,
    private val sourceLanguage: Language = language,
) {
    /**
     * Empty until collect() runs, so callers read these lists afterwards.
     */
    val symbols: MutableList<ParsedSymbol> = ArrayList()
    val calls: MutableList<ParsedCall> = ArrayList()

    private val symbolIds: SymbolKeyer = SymbolKeyer()
    private val fileBaseName: String = SourceParser.baseName(filePath)
    private val nameResolver: DeclarationResolver = DeclarationResolver(language, tree)
    private val nodeMatcher: SymbolExtractor = SymbolExtractor(language, tree)
    /**
     * Built only when a call node is first reached under some symbol.
     */
    private val callParser: CallParser by lazy { CallParser(language, tree) }
    private val blockSummarizer: BlockSummarizer = BlockSummarizer(language, tree)

    fun collect() {
        // The walk is iterative, so a deep tree does not grow the call stack.
        val stack = ArrayDeque<Task>()
        stack.addLast(Task(tree.root, fileBaseName, null, false))

        while (stack.isNotEmpty()) {
            val task = stack.removeLast()
            val node = task.node
            var parentName = task.parentName
            var currentSymbol = task.symbol
            var scoped = task.scoped

            // A node can be both a type and a matched definition, and then it yields two symbols.
            if (node.kind in language.types) {
                val typeName = nameResolver.typeNameOf(node)
                if (typeName != null) {
                    parentName = typeName
                    // A namespace renames the parent but leaves its contents unscoped.
                    scoped = node.kind != "namespace_definition"
                    // impl_item only renames the parent and scope for its subtree and emits no
                    // symbol.
                    if (node.kind != "impl_item") {
                        // Unscoped declarations directly under the file get an empty parent name.
                        val parent = if (task.scoped || task.parentName != fileBaseName) task.parentName else ""
                        symbols += emitSymbol(node, typeName, parent, nameResolver.kindOf(node))
                    }
                }
            }

            val nodeMatch = nodeMatcher.buildDefinition(node)
            if (nodeMatch != null) {
                // A matched owner replaces the inherited parent name, and having one counts as
                // scoped when classifying the kind.
                val parent = nodeMatch.owner ?: task.parentName
                // The parent comes from the task, not from a type name set above for this same
                // node.
                val kind = nodeMatcher.classifyKind(nodeMatch, parent, nodeMatch.owner != null || task.scoped)
                val symbol = createSymbol(nodeMatch.node, nodeMatch.label, parent, kind, true, nodeMatch)
                symbols += symbol
                // Calls in this node and its subtree are credited to this symbol until a nested
                // definition replaces it.
                currentSymbol = symbol
            }

            // Calls outside every definition are dropped.
            if (currentSymbol != null && node.kind in language.calls) {
                val call = callParser.parseCall(node)
                if (call != null) {
                    calls += call.copy(callerId = currentSymbol.id)
                }
            }

            // Pushing children last-first makes the leftmost one pop first, giving a pre-order
            // walk in source order.
            for (idx in node.children.size - 1 downTo 0) {
                val child = node.children[idx]
                stack.addLast(Task(child, parentName, currentSymbol, scoped))
            }
        }
    }

    private fun emitSymbol(
        node: SyntaxNode,
        name: String,
        parent: String,
        kind: String,
    ): ParsedSymbol {
        // Type symbols are non-callable and have no match, so they get no parameters or blocks and
        // keep the node's own span.
        return createSymbol(node, name, parent, kind, false, null)
    }

    private fun createSymbol(
        node: SyntaxNode,
        name: String,
        parent: String,
        kind: String,
        callable: Boolean,
        match: NodeMatch?,
    ): ParsedSymbol {
        val id = symbolIds.key(filePath, parent, name, kind)
        // The span grows to cover the body when that ends later. The 0 fallback
        // leaves node.endLine unchanged.
        val endLine = maxOf(node.endLine, match?.body?.endLine ?: 0)
        val signature = signatureOf(node)
        val body = match?.body
        // The source text reaches to the body's end only if that lies past the node.
        val text = if (body != null && body.endByte > node.endByte) {
            tree.textBetween(node.startByte, body.endByte)
        } else {
            tree.textOf(node)
        }
        // Snippets are capped at 5,000 characters, the same as element symbols in the markup
        // parser.
        val snippet = text.take(5_000)
        val params = match?.let { nodeMatcher.extractParameters(it) } ?: emptyList()
        val blocks = match?.let { blockSummarizer.summarize(it.node, it.body, name) } ?: emptyList()

        return ParsedSymbol(
            id = id,
            name = name,
            owner = parent,
            kind = kind,
            callable = callable,
            language = sourceLanguage.id,
            path = filePath,
            startLine = node.startLine,
            endLine = endLine,
            signature = signature,
            snippet = snippet,
            parameters = params,
            blocks = blocks,
        )
    }

    /**
     * Takes the text before the body, collapses whitespace, drops a trailing "{" and caps it at
     * 240 characters. Example: "fun  foo(x: Int)\n {" gives "fun foo(x: Int)", and a first-line
     * fallback of "class A {" gives "class A".
     */
    private fun signatureOf(node: SyntaxNode): String {
        val body = node.findChildByField("body")
            ?: node.findChildByKind(
                "function_body",
                "class_body",
                "block",
                "compound_statement",
                "statement_block",
                "declaration_list",
                "field_declaration_list",
            )
        val raw = when {
            // A body that does not start after the node falls back to the node's first line.
            body != null && body.startByte > node.startByte -> tree.textBetween(node.startByte, body.startByte)
            else -> tree.textOf(node).lineSequence().first()
        }
        return raw.replace(WHITESPACE, " ").trim().removeSuffix("{").trim().take(240)
    }

    private class Task(
        val node: SyntaxNode,
        val parentName: String,
        val symbol: ParsedSymbol?,
        val scoped: Boolean,
    )

    companion object {
        private val WHITESPACE: Regex = "\\s+".toRegex()
    }
}
