/*
 * Scans top-level statements for assignments of a rule(...) call with executable = True, and
 * returns the bound identifiers in source order. collectRuleNames passes each root child to
 * ruleNameOf, which returns null for any statement that does not match.
 */
package app.parse

/** Collects the top-level names a BUILD/bzl file binds `name = rule(executable = True, ...)` to. */
object RuleAssignmentScanner {
    fun collectRuleNames(tree: ParseResult): Set<String> =
        tree.root.children.mapNotNullTo(LinkedHashSet()) { stmt -> ruleNameOf(tree, stmt) }

    private fun ruleNameOf(tree: ParseResult, node: SyntaxNode): String? {
        // A statement may arrive wrapped in expression_statement, and its first non-extra child is
        // then taken as the assignment.
        val stmt = if (node.kind == "expression_statement") {
            node.children.firstOrNull { !it.isExtra } ?: return null
        } else {
            node
        }
        if (stmt.kind != "assignment") return null
        val name = stmt.findChildByField("left")
            ?.takeIf { it.kind == "identifier" }
            ?.let(tree::textOf)
            ?: return null
        val call = stmt.findChildByField("right")
            ?.takeIf { it.kind == "call" }
            ?: return null
        val callee = call.findChildByField("function")
            ?.takeIf { it.kind == "identifier" }
            ?.let(tree::textOf)
        if (callee != "rule") return null
        // Only the literal True counts, so executable = False or executable = some_var leaves the
        // name out.
        val isExecutable = call.findChildByField("arguments")?.children.orEmpty().any { arg ->
            arg.kind == "keyword_argument" &&
                arg.findChildByField("name")?.let(tree::textOf) == "executable" &&
                arg.findChildByField("value")?.kind == "true"
        }
        return name.takeIf { isExecutable }
    }
}
