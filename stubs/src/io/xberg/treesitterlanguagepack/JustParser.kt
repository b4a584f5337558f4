// Stand-in for the language pack's just grammar, which no registry serves here: a line-based
// parser that builds the tree shape the project reads from justfiles (RecipeExtractor).
//
// source_file holds comment, recipe, assignment, setting, alias, import and module items (a line
// it cannot place is an ERROR). A recipe holds attribute lines ([private], [doc("x")]: identifier
// and string nodes), then recipe_header (identifier in field "name", parameters of parameter and
// variadic_parameter nodes, dependencies of dependency nodes, a trailing comment), then
// recipe_body with an optional opening shebang and one recipe_line per non-blank indented line.
// Offsets and columns are bytes of the UTF-8 source.
package io.xberg.treesitterlanguagepack

internal class JustParser private constructor(bytes: ByteArray) : LineParser(bytes, kinds) {
    companion object {
        private val kinds = listOf(
            "source_file", "comment", "recipe", "attribute", "identifier", "string", "recipe_header",
            "parameters", "parameter", "variadic_parameter", "dependencies", "dependency", "recipe_body",
            "recipe_line", "assignment", "setting", "alias", "import", "module", "shebang",
        )

        fun parse(bytes: ByteArray): Syntax = JustParser(bytes).sourceFile()
    }

    private fun sourceFile(): Syntax {
        fun blank(i: Int) = (lines[i].first until lines[i].second).all { text[it].isSpace() }
        val items = ArrayList<Syntax>()
        val attributes = ArrayList<Syntax>() // waiting for the recipe they belong to
        var i = 0
        while (i < lines.size) {
            val (start, end) = lines[i]
            val first = text.getOrElse(start) { ' ' }
            // The indented lines that follow an item belong to it (blank lines between them too).
            var j = i + 1
            val indented = ArrayList<Int>()
            fun takeIndented() {
                while (j < lines.size && (blank(j) || text[lines[j].first].isSpace())) {
                    if (!blank(j)) indented += j
                    j++
                }
            }
            when {
                // A blank line, or an indented one outside any recipe, is left out.
                first.isSpace() -> { i++; continue }
                first == '[' -> { attributes += attribute(start, end); i++; continue }
                first == '#' -> { items += attributes + node("comment", start, end); i++ }
                headerColon(start, end) != null -> {
                    takeIndented()
                    val body = indented.mapIndexed { n, k ->
                        val (s, e) = lines[k]
                        val textStart = (s until e).first { !text[it].isSpace() }
                        // A shebang opening the body is a node of its own, not a recipe line.
                        if (n == 0 && text.startsWith("#!", textStart)) node("shebang", textStart, e, field = "shebang")
                        else node("recipe_line", textStart, e)
                    }
                    val children = attributes + header(start, end) + listOfNotNull(
                        body.takeIf { it.isNotEmpty() }?.let { node("recipe_body", lines[indented.first()].first, it.last().endByte, children = it) },
                    )
                    items += node("recipe", children.first().startByte, body.lastOrNull()?.endByte ?: end, children = children)
                    i = j
                }
                else -> {
                    takeIndented()
                    val line = text.substring(start, end)
                    val word = line.substringBefore(' ')
                    val kind = when {
                        word == "set" -> "setting"
                        word == "alias" -> "alias"
                        word == "import" || word == "import?" -> "import"
                        word == "mod" || word == "mod?" -> "module"
                        ":=" in line -> "assignment"
                        else -> "ERROR"
                    }
                    items += attributes + node(kind, start, indented.lastOrNull()?.let { lines[it].second } ?: end)
                    i = j
                }
            }
            attributes.clear()
        }
        return node("source_file", 0, text.length, children = items + attributes)
    }

    /** The offset of the colon that ends a recipe header's name and parameters, or null when there is none. */
    private fun headerColon(start: Int, end: Int): Int? {
        val colon = tokens(start, end, stopAtColon = true).lastOrNull()?.last?.plus(1) ?: start
        val at = (colon until end).firstOrNull { !text[it].isSpace() } ?: return null
        return at.takeIf { text[at] == ':' && text.getOrNull(at + 1) != '=' }
    }

    private fun header(start: Int, end: Int): Syntax {
        val colon = headerColon(start, end)!!
        val nameStart = if (text[start] == '@') start + 1 else start
        val nameEnd = identifierEnd(nameStart)
        val params = tokens(nameEnd, colon, stopAtColon = true).map { token ->
            val variadic = text[token.first] == '+' || text[token.first] == '*'
            val idStart = (token.first..token.last).firstOrNull { text[it] !in "+*$" } ?: token.first
            node(if (variadic) "variadic_parameter" else "parameter", token.first, token.last + 1, children = listOfNotNull(name(idStart)))
        }
        // After the colon: dependencies, then perhaps a comment to the end of the line.
        val after = tokens(colon + 1, end, stopAtColon = false)
        val commentAt = after.firstOrNull { text[it.first] == '#' }?.first
        val deps = after.filter { text[it.first] != '#' && it.first < (commentAt ?: end) && text.substring(it.first, it.last + 1) != "&&" }.map { token ->
            val idStart = if (text[token.first] == '(') token.first + 1 else token.first
            node("dependency", token.first, token.last + 1, children = listOfNotNull(name(idStart)))
        }
        val children = listOf(node("identifier", nameStart, nameEnd, field = "name")) +
            listOfNotNull(
                params.takeIf { it.isNotEmpty() }?.let { node("parameters", it.first().startByte, it.last().endByte, children = it) },
                deps.takeIf { it.isNotEmpty() }?.let { node("dependencies", it.first().startByte, it.last().endByte, children = it) },
                commentAt?.let { node("comment", it, end, extra = true) },
            )
        return node("recipe_header", start, end, children = children)
    }

    /** `[private]`, `[doc("text")]`, `[group('a'), no-cd]`: identifier and string nodes inside brackets. */
    private fun attribute(start: Int, end: Int): Syntax {
        val children = ArrayList<Syntax>()
        var p = start + 1
        while (p < end && text[p] != ']') {
            val c = text[p]
            p = when {
                c == '"' || c == '\'' -> quoteEnd(p, end).also { children += node("string", p, it) }
                isIdentifierStart(c) -> identifierEnd(p).also { children += node("identifier", p, it) }
                else -> p + 1
            }
        }
        return node("attribute", start, minOf(p + 1, end), children = children)
    }

    private fun identifierEnd(start: Int): Int {
        var p = start
        if (p < text.length && isIdentifierStart(text[p])) p++ else return start
        while (p < text.length && (isIdentifierStart(text[p]) || text[p] in '0'..'9' || text[p] == '-')) p++
        return p
    }

    // ASCII only: in the one-char-per-byte view, bytes of UTF-8 characters may look like Latin-1 spaces.
    private fun Char.isSpace() = this == ' ' || this == '\t' || this == '\r' || this == '\n' || this == '\u000c'

    private fun isIdentifierStart(c: Char) = c in 'a'..'z' || c in 'A'..'Z' || c == '_'

    /** The identifier at [start], in field "name", or null when none starts there. */
    private fun name(start: Int): Syntax? = identifierEnd(start).takeIf { it > start }?.let { node("identifier", start, it, field = "name") }

    /** The offset just past the quote that closes the one at [start]. */
    private fun quoteEnd(start: Int, end: Int): Int {
        var p = start + 1
        while (p < end && text[p] != text[start]) p += if (text[p] == '\\') 2 else 1
        return minOf(p + 1, end)
    }

    /**
     * The whitespace-separated tokens in [start, end), quotes and parentheses kept whole; with
     * [stopAtColon], up to a colon that is not part of `:=`. `x = "a"` is one token.
     */
    private fun tokens(start: Int, end: Int, stopAtColon: Boolean): List<IntRange> {
        val tokens = ArrayList<IntRange>()
        var p = start
        while (p < end) {
            if (text[p].isSpace()) { p++; continue }
            if (stopAtColon && text[p] == ':' && text.getOrNull(p + 1) != '=') break
            val from = p
            var depth = 0
            while (p < end && (depth > 0 || !(text[p].isSpace() || (stopAtColon && text[p] == ':' && text.getOrNull(p + 1) != '=')))) {
                when (text[p]) {
                    '"', '\'', '`' -> { p = quoteEnd(p, end); continue }
                    '(' -> depth++
                    ')' -> depth--
                }
                p++
            }
            val previous = tokens.lastOrNull()
            if (previous != null && (text[from] == '=' || text[previous.last] == '=')) tokens[tokens.lastIndex] = previous.first until p
            else tokens += from until p
        }
        return tokens
    }
}
