/*
 * Turns the top-level statements of a parsed Starlark file into StarlarkCall records. extractCalls
 * unwraps each root statement and keeps either a bare call or a call on the right side of an
 * assignment. It then hands each kept call to toCall, which sorts keyword arguments into string,
 * boolean and string-list maps.
 */
package app.parse

import com.altatix.sourceparser.bazel.StarlarkCall
import com.altatix.sourceparser.bazel.StarlarkString

object CallExtractor {

    fun extractCalls(tree: ParseResult): List<StarlarkCall> = tree.root.children.mapNotNull { stmt ->
        val node = if (stmt.kind == "expression_statement") {
            // An expression statement with only extra children yields no call.
            stmt.children.firstOrNull { !it.isExtra } ?: return@mapNotNull null
        } else {
            stmt
        }
        val call = when (node.kind) {
            "call" -> node
            "assignment" -> node.findChildByField("right")?.takeIf { it.kind == "call" }
            else -> null
        }
        call?.let { toCall(tree, it) }
    }

    private fun toCall(tree: ParseResult, call: SyntaxNode): StarlarkCall? {
        // Only a plain or dotted callee such as a.b is kept; any other callee drops the whole
        // call.
        val fnNode = call.findChildByField("function")?.takeIf {
            it.kind == "identifier" || it.kind == "attribute"
        }
            ?: return null
        val name = tree.textOf(fnNode)
        val argsNode = call.findChildByField("arguments")
        // Positional arguments are ignored; only name=value pairs are read.
        val args = argsNode?.children.orEmpty().filter { it.kind == "keyword_argument" }

        val strings = mutableMapOf<String, String>()
        val booleans = mutableMapOf<String, Boolean>()
        val lists = mutableMapOf<String, List<StarlarkString>>()

        args.forEach { arg ->
            val key = arg.findChildByField("name")?.let { tree.textOf(it) } ?: return@forEach
            val value = arg.findChildByField("value") ?: return@forEach
            // A value that stringValue cannot turn into text is dropped silently.
            when (value.kind) {
                // keep boolean, only record if we got real true/false
                "true" -> booleans[key] = true
                "false" -> booleans[key] = false
                "list", "binary_operator" -> {
                    // For example, ["a"] + ["b"] recurses into both sides and yields a and b, each
                    // with its own line.
                    val items = parseValues(tree, value)
                    // An empty list or one with no string items leaves the key absent, so it reads
                    // like a missing argument.
                    if (items.isNotEmpty()) lists[key] = items
                }
                else -> BazelRuleExtractor.stringValue(tree, value)?.let { strings[key] = it }
            }
        }
        return StarlarkCall(
            name,
            call.startLine,
            strings,
            booleans,
            lists,
        )
    }

    /** String items of a list literal or of a binary_operator chain such as A + B. */
    private fun parseValues(tree: ParseResult, node: SyntaxNode): List<StarlarkString> = when (node.kind) {
        "list" -> node.children.mapNotNull { v ->
            BazelRuleExtractor.stringValue(tree, v)?.let { StarlarkString(it, v.startLine) }
        }
        "binary_operator" -> listOf(node.findChildByField("left"), node.findChildByField("right"))
            .filterNotNull()
            .flatMap { parseValues(tree, it) }
        else -> emptyList()
    }
}
