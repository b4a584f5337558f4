/*
 * Turns a function's entry node and body into a flat list of ParsedBlock rows, each with a kind
 * (entry, throw, return, branch, loop, call, assign or statement) and a short label. summarize
 * first adds an entry row, then walks the body. Container kinds from blockTypes are opened through
 * collectNested; every other node becomes a row through addBlock, and collectChildBlocks searches
 * its subtree for deeper containers. addBlock unwraps statement and await/try wrappers, then
 * describeNode picks the kind and label from a fixed order of tests.
 */
package app.parse

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedBlock

/**
 * No mutable state is kept: each summarize call builds its own list and passes it down. language
 * drives the per-language kind sets and the Ruby and Kotlin special cases.
 */
class BlockSummarizer(
    private val language: Language,
    private val tree: ParseResult
) {

    /**
     * label appears only in the entry row's text. A container body has its children listed as
     * rows; any other body becomes a row itself.
     */
    fun summarize(entry: SyntaxNode, body: SyntaxNode?, label: String): List<ParsedBlock> {
        val blocks =
            mutableListOf(ParsedBlock(entry.startLine, entry.startLine, "entry", entry.kind, "Enter $label", tree.summaryOf(entry)))
        if (body != null) {
            if (body.kind in blockTypes) {
                collectNested(body, blocks, 0)
            } else {
                addBlock(body, blocks)
                collectChildBlocks(body, blocks, 0)
            }
        }
        // With no body, entry's own end line bounds the range.
        val endLine = maxOf(entry.endLine, body?.endLine ?: 0)
        // distinctBy runs before sortedBy, so the first row added for a line wins. The entry row
        // therefore beats a body statement that starts on the entry's own line. The output is
        // capped at 150 rows.
        return blocks.filter { it.line in entry.startLine..endLine }
            .distinctBy { it.line }
            .sortedBy { it.line }
            .take(150)
    }

    /**
     * Depth is capped at 40 and missing nodes are skipped. Statements inside an if's block still
     * become rows, because each row's subtree is searched for nested containers.
     */
    private fun collectNested(node: SyntaxNode, blocks: MutableList<ParsedBlock>, depth: Int) {
        if (depth > 40) return
        for (child in node.children) {
            if (child.isMissing) continue
            if (child.kind in blockTypes) {
                collectNested(child, blocks, depth + 1)
            } else {
                addBlock(child, blocks)
                collectChildBlocks(child, blocks, depth + 1)
            }
        }
    }

    /**
     * Never adds rows itself; it only forwards container subtrees to collectNested. Children whose
     * kind is in language.types are skipped along with their whole subtree.
     */
    private fun collectChildBlocks(node: SyntaxNode, blocks: MutableList<ParsedBlock>, depth: Int) {
        if (depth > 40) return
        for (child in node.children) {
            val type = child.kind
            if (type in language.types) continue
            if (type in blockTypes) collectNested(child, blocks, depth + 1)
            else collectChildBlocks(child, blocks, depth + 1)
        }
    }

    /**
     * The row spans the original node's lines, but its kind and label come from the unwrapped
     * node. The label is cut to 60 characters.
     */
    private fun addBlock(node: SyntaxNode, blocks: MutableList<ParsedBlock>) {
        val unwrapped = unwrapNode(node)
        val (kind, summary) = describeNode(unwrapped)
        blocks.add(ParsedBlock(node.startLine, node.endLine, kind, unwrapped.kind, summary.take(60), tree.summaryOf(node)))
    }

    /**
     * Peels one expression-statement layer only when that layer has exactly one child. A wrapper
     * is replaced by its first named child only if that child yields a call name. So `await
     * foo();` becomes the foo call and is labelled "Call foo()".
     */
    private fun unwrapNode(node: SyntaxNode): SyntaxNode {
        val inner = if (node.kind in expressionStatementTypes && node.children.size == 1) {
            node.children.first()
        } else {
            node
        }
        if (inner.kind in wrapperExpressionTypes) {
            val call = inner.firstNamedChild()
            if (call != null && callName(call) != null) return call
        }
        return inner
    }

    /**
     * Order decides ties. parts splits the kind at underscores, so "if_statement" gives {if,
     * statement} and counts as a branch. Assignment is tested before plain calls, so `x = load()`
     * becomes an assign row. `list.forEach {}` becomes a loop before the call test is reached.
     */
    private fun describeNode(node: SyntaxNode): Pair<String, String> {
        val type = node.kind
        val text = tree.textOf(node).trimStart()
        val parts = type.split('_').toSet()
        val call = callName(node)
        return when {
            type in throwTypes || (type in jumpTypes && text.startsWith("throw")) ->
                "throw" to throwLabel(node)
            language == Language.RUBY && type == "call" && call in setOf("raise", "fail") ->
                "throw" to throwLabel(node)
            type == "macro_invocation" && (text.startsWith("panic!") ||
                text.startsWith("unreachable!") ||
                text.startsWith("todo!")) ->
                "throw" to "Panic"
            type == "return_statement" || type == "return" ||
                type == "return_expression" ||
                (type in jumpTypes && text.startsWith("return")) ->
                "return" to returnLabel(text)
            parts.any { it in branchTypes } ->
                "branch" to branchLabel(node, parts)
            parts.any { it in loopTypes } ->
                "loop" to loopLabel(node)
            call in iterationCallNames ->
                "loop" to "Loop with $call"
            parts.any { it in assignmentTypes } ->
                "assign" to assignLabel(node)
            call != null ->
                "call" to "Call $call()"
            // literalTypes is matched by substring, so kinds like "string_literal" qualify. Text
            // longer than 28 characters falls back to the generic label.
            type.endsWith("expression") || literalTypes.any { it in type } -> {
                val value = normalizedText(node, 28)
                "statement" to (value?.let { "Evaluate to $it" } ?: "Evaluate to a value")
            }
            else -> "statement" to "Run this statement"
        }
    }

    /**
     * Returns null unless the kind is in language.calls or is one of the three generic call kinds.
     * Constructor kinds are therefore named only when language.calls lists them.
     */
    private fun callName(node: SyntaxNode): String? {
        if (!language.calls.contains(node.kind) &&
            node.kind !in setOf("call_expression", "call", "method_invocation")) {
            return null
        }
        val target = when {
            node.kind == "method_invocation" || node.kind == "member_call_expression" ||
                node.kind == "nullsafe_member_call_expression" ||
                node.kind == "scoped_call_expression" ->
                node.findChildByField("name")
            node.kind == "call" && language == Language.RUBY -> node.findChildByField("method")
            node.kind == "object_creation_expression" || node.kind == "new_expression" ->
                node.findChildByField("type")
                    ?: node.findChildByField("constructor")
                    ?: node.firstNamedChild()
            else -> node.findChildByField("function") ?: node.firstNamedChild()
        } ?: return null
        // Only text before the first '(' is used, so arguments never affect the result. The
        // lookahead accepts an identifier only if no identifier character follows it, so
        // "a.b::Baz" yields "Baz". Text with no identifier yields null.
        return identifierRegex.find(
            tree.textOf(target).substringBefore('(')
        )?.value
    }

    /**
     * Collapses whitespace runs, then strips one enclosing pair of parentheses only when both are
     * present: "(x >\n 0)" becomes "x > 0". Returns null when the result is empty or longer than
     * maxLength.
     */
    private fun normalizedText(node: SyntaxNode?, maxLength: Int = 32): String? {
        if (node == null) return null
        val text = whitespaceRegex.replace(tree.textOf(node), " ")
            .trim().removeSurrounding("(", ")").trim()
        return text.takeIf { it.isNotEmpty() && it.length <= maxLength }
    }

    private fun conditionText(node: SyntaxNode): String? {
        val conditions = node.findChildrenByField("condition")
        val collected = conditions.joinToString(" ") { tree.textOf(it) }.trim()
        // The condition field is used only when there is exactly one and its text is not a bare
        // let, var or case. Zero or several conditions fall through to the summary text.
        if (collected.isNotEmpty() && collected !in setOf("let", "var", "case") && conditions.size <= 1) {
            return normalizedText(conditions.firstOrNull(), 36)
        }
        // Drops a trailing '{' and everything up to the first space, so "if x > 0 {" gives "x >
        // 0". Text without a space becomes empty and yields null.
        val text = tree.summaryOf(node, 120)
            .removeSuffix("{").trim().substringAfter(' ', "").trim()
        return text.takeIf { it.isNotEmpty() && it.length <= 36 }
    }

    private fun branchLabel(node: SyntaxNode, labels: Set<String>): String = when {
        "else" in labels -> "Otherwise"
        "guard" in labels -> conditionText(node)?.let { "Guard $it" } ?: "Guard a condition"
        // This test precedes the switch test, so "switch_case" (parts switch and case) gives
        // "Match a case". "else_clause" has already matched "Otherwise" above.
        labels.any { it in setOf("case", "entry", "condition", "pattern") } -> "Match a case"
        labels.any { it in setOf("switch", "when", "match", "select") } -> {
            val subject = node.findChildByField("value") ?: node.findChildByField("condition")
                ?: node.findChildByField("subject")
            normalizedText(subject)?.let { "Match on $it" } ?: "Match a value"
        }
        else -> conditionText(node)?.let { "Check $it" } ?: "Check a condition"
    }

    private fun loopLabel(node: SyntaxNode): String {
        // The takeIf applies only to the last fallback, the first ordinary child; it is accepted
        // only for foreach_statement or Kotlin. The named fields are used for any language.
        val source = node.findChildByField("right") ?: node.findChildByField("value") ?:
            node.findChildByField("collection") ?: node.findChildByField("iterable")
            ?: node.children.firstOrNull { child ->
                child.kind !in setOf("variable_declaration", "multi_variable_declaration",
                    "pattern") && !child.isMissing &&
                    child.kind !in blockTypes && child.fieldName != "body"
            }?.takeIf { node.kind == "foreach_statement" || language == Language.KOTLIN }
        val condition = node.findChildByField("condition")
            ?: node.findChildByKind("for_clause")?.findChildByField("condition")
        // A source label wins over a condition. The condition can also come from a C-style
        // for_clause.
        return normalizedText(source)?.let { "Loop over $it" }
            ?: normalizedText(condition)?.let { "Loop while $it" }
            ?: "Repeat a loop"
    }

    private fun throwLabel(node: SyntaxNode): String {
        // drop(1) skips the first element of descendants(). The first constructor, call or
        // constant found names the error. A constant, as in Ruby's `raise Foo`, uses its raw text,
        // while the others go through callName.
        val call =
            node.descendants().drop(1).firstOrNull {
                it.kind in setOf("new_expression", "object_creation_expression",
                    "call_expression", "call", "constant")
            }
        val name = when {
            call == null -> null
            call.kind == "constant" -> tree.textOf(call)
            else -> callName(call)
        }
        return name?.let { "Throw $it" } ?: "Throw an error"
    }

    private fun assignLabel(node: SyntaxNode): String {
        // The declared name is looked up on the node, then on its first named child. The value
        // comes from a field, then a declarator's value, then the last child.
        var name = declaredNames(node, tree).firstOrNull()
        if (name == null) name = declaredNames(node.firstNamedChild() ?: node, tree).firstOrNull()
        val value = node.findChildByField("value") ?: node.findChildByField("right")
            ?: node.children.firstOrNull { it.kind in setOf("variable_declarator", "init_declarator") }
                ?.let { it.findChildByField("value") ?: it.findChildByField("right") }
            ?: node.children.lastOrNull()
        // Only call-kind values add a source, so `val x = load()` gives "Set x from load()", while
        // `x = y + 1` gives "Set x".
        val callName = if (value != null &&
            (language.calls.contains(value.kind) || value.kind in setOf("call_expression", "call"))) {
            callName(value)
        } else {
            null
        }
        return when {
            name != null && callName != null -> "Set $name from $callName()"
            name != null -> "Set $name"
            else -> "Update a value"
        }
    }

    private fun returnLabel(text: String): String {
        // Works on raw source text: `return  a +\n b;` gives "Return a + b". Values over 32
        // characters give "Return a value".
        val value = whitespaceRegex.replace(
            text.removePrefix("return").trim().removeSuffix(";"), " "
        )
        return when {
            value.isEmpty() -> "Return"
            value.length <= 32 -> "Return $value"
            else -> "Return a value"
        }
    }

    companion object {
        private val whitespaceRegex = Regex("\\s+")
        /**
         * Matches an identifier followed only by non-identifier characters up to the end of the
         * string, which is how callName picks the last name.
         */
        private val identifierRegex = Regex("[A-Za-z_$][A-Za-z0-9_$]*(?=[^A-Za-z0-9_$]*$)")

        /**
         * Container kinds that never become rows themselves; their children are listed in their
         * place.
         */
        private val blockTypes =
            setOf("block", "statement_block", "compound_statement", "statements",
                "statement_list", "body_statement", "function_body",
                "control_structure_body", "constructor_body", "do_block", "then", "else",
                "else_clause", "elif_clause", "switch_body", "switch_block",
                "switch_block_statement_group", "switch_section", "switch_rule", "when_entry",
                "case_clause", "switch_case", "expression_case", "default_case",
                "type_case", "communication_case", "catch_clause", "finally_clause",
                "lambda_literal", "match_block", "case_statement_body",
                "colon_block", "ensure", "rescue", "when", "begin_block", "end_block", "enum_body_declarations")

        private val expressionStatementTypes =
            setOf("expression_statement", "jump_expression_statement")

        private val wrapperExpressionTypes =
            setOf("await_expression", "try_expression", "defer_statement", "go_statement")

        private val jumpTypes = setOf("jump_expression", "control_transfer_statement")

        private val throwTypes = setOf("throw_statement", "throw_expression", "raise_statement")

        /**
         * Matched against the underscore-separated parts of a kind, not the whole kind; loopTypes
         * and assignmentTypes work the same way.
         */
        private val branchTypes =
            setOf("if", "elif", "else", "switch", "when", "match",
                "guard", "case", "unless", "conditional", "ternary", "select")

        private val loopTypes =
            setOf("for", "foreach", "while", "do", "loop", "repeat", "until")

        /**
         * Matched against the call name from callName, so "items.map" gives "Loop with map".
         */
        private val iterationCallNames =
            setOf("forEach", "forEachIndexed", "map", "mapNotNull", "flatMap", "filter",
                "onEach", "each", "each_with_index", "each_pair", "times",
                "upto", "downto", "reduce", "fold")

        private val literalTypes =
            listOf("literal", "identifier", "string", "constant", "number", "integer",
                "float", "null", "nil", "true", "false")

        private val assignmentTypes =
            setOf("assignment", "declaration", "declarator", "short", "lexical",
                "augmented", "update", "inc", "dec")
    }
}
