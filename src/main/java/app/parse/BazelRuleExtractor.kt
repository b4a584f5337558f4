/*
 * Turns the calls found by CallExtractor into BuildRule records. It drops built-in non-rule
 * functions and calls without a non-empty name, then keeps one rule per name. stringValue
 * separately reads the static text of a string node from the ParseResult source buffer.
 */
package app.parse

import com.altatix.sourceparser.bazel.BuildRule

/** Promotes the generic call/keyword extraction in [CallExtractor] into [BuildRule]s. */
object BazelRuleExtractor {
    private val NON_RULE_FUNCTIONS = setOf(
        "load",
        "package",
        "licenses",
        "exports_files",
        "package_group",
        "workspace",
        "glob",
        "select",
    )

    fun extractRules(tree: ParseResult): List<BuildRule> {
        // distinctBy keeps the first occurrence.
        val rules = CallExtractor.extractCalls(tree).mapNotNull { call ->
            if (call.function in NON_RULE_FUNCTIONS) return@mapNotNull null
            // A call with no non-empty `name = "..."` is not addressable as //pkg:name.
            val name = call.strings["name"]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // The name leaves the strings map for its own field, and list keywords become labels.
            BuildRule(
                kind = call.function,
                name = name,
                line = call.line,
                labels = call.lists,
                strings = call.strings - "name",
            )
        }
        // Deduplication ignores kind, so a genrule and a cc_library both named lib yield one rule.
        return rules.distinctBy { it.name }
    }

    fun stringValue(tree: ParseResult, node: SyntaxNode): String? {
        if (node.kind != "string") return null
        // Interpolated strings have no static value.
        if (node.children.any { it.kind == "interpolation" }) return null
        val parts = node.children.filter { it.kind == "string_content" || it.kind == "escape_sequence" }
        if (parts.isNotEmpty()) return parts.joinToString("") { tree.textOf(it) }
        val raw = tree.textOf(node)
        // With no content children, all leading and trailing quotes are trimmed from the raw text,
        // so "" yields an empty string.
        val s = raw.trim('"', '\'')
        return if (raw.length >= 2 && !raw.startsWith("f") && !raw.startsWith("r")) s else null
    }
}
