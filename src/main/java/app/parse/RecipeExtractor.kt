/*
 * Turns each public recipe among a parsed justfile's top-level nodes into a JustRecipe holding its
 * header line, trimmed non-empty body lines, a note and its required parameter names. Recipes
 * named with a leading underscore or carrying a `private` attribute are skipped. The note is taken
 * from a `doc` attribute's string, or else from a comment directly above the recipe.
 */
package app.parse

import com.altatix.sourceparser.just.JustRecipe

/** Pulls `recipe` blocks out of an already-parsed justfile. */
object RecipeExtractor {
    fun extractRecipes(parseResult: ParseResult): List<JustRecipe> {
        val top = parseResult.root.children
        // Positions are kept so toRecipe can inspect the sibling just before each recipe.
        val recipeIndexes = top.withIndex().filter { (_, node) -> node.kind == "recipe" }
        return recipeIndexes.mapNotNull { (idx, node) -> toRecipe(parseResult, top, idx, node) }
    }

    private fun toRecipe(parseResult: ParseResult, top: List<SyntaxNode>, idx: Int, node: SyntaxNode): JustRecipe? {
        val header = node.findChildByKind("recipe_header") ?: return null
        val nameNode = header.findChildByField("name") ?: return null
        val name = parseResult.textOf(nameNode).takeIf { it.isNotEmpty() && !it.startsWith("_") } ?: return null

        val attrs = node.children.filter { it.kind == "attribute" }
        if (attrs.any { a -> a.descendants().any { it.kind == "identifier" && parseResult.textOf(it) == "private" } }) {
            return null
        }

        val doc = attrs.firstNotNullOfOrNull { extractDoc(parseResult, it) }
        // For a recipe that is the first top-level node, idx - 1 is -1, getOrNull gives null and
        // no comment note is used.
        val prev = top.getOrNull(idx - 1)
        // A comment counts as documentation only when it sits on the line right above the recipe
        val precedingComment = prev?.takeIf {
            it.kind == "comment" && it.endLine == (attrs.firstOrNull() ?: header).startLine - 1
        }
        val commentDoc = precedingComment?.let { parseResult.textOf(it) }?.trimStart('#', ' ')?.trim()
            ?.takeIf { it.isNotEmpty() }

        val body = node.findChildByKind("recipe_body")?.children ?: emptyList()
        val lines = body
            .filter { it.kind == "recipe_line" }
            .map { parseResult.textOf(it).trim() }
            .filter { it.isNotEmpty() }

        return JustRecipe(
            name = name,
            line = header.startLine,
            recipe = lines,
            note = doc ?: commentDoc,
            required = extractParameters(parseResult, header),
        )
    }

    private fun extractDoc(parseResult: ParseResult, attribute: SyntaxNode): String? {
        val kids = attribute.descendants().drop(1).toList() // includes the attribute node itself first
        val isDoc = kids.any { it.kind == "identifier" && parseResult.textOf(it) == "doc" }
        if (!isDoc) return null
        // The first descendant whose kind contains "string" is used; quotes and surrounding
        // whitespace are stripped, and blank text yields null.
        val strNode = kids.firstOrNull { it.kind.contains("string") } ?: return null
        val raw = parseResult.textOf(strNode).trim().trim('"', '\'').trim()
        return raw.takeIf { it.isNotEmpty() }
    }

    private fun extractParameters(parseResult: ParseResult, header: SyntaxNode): List<String> {
        val params = header.findChildByKind("parameters") ?: return emptyList()
        return params.children.mapNotNull { param ->
            val text = parseResult.textOf(param).trim()
            when (param.kind) {
                "parameter" -> text.takeIf { !it.contains('=') }?.removePrefix("$")
                "variadic_parameter" -> {
                    // Only `+` variadics without `=` are kept, so `+files` gives `files` while
                    // `*files` or `+files='a'` yield null.
                    if (!text.startsWith("+") || text.contains('=')) null
                    else text.removePrefix("+").removePrefix("$")
                }
                else -> null
            }
        }
    }
}
