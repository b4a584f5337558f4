package app.parse

import com.altatix.sourceparser.Language

/**
 * Chooses among candidate languages by how cleanly a file parses.
 */
object LanguageResolver {

    /**
     * picks the candidate under which [content] parses with the fewest errors; earlier candidates win ties.
     * returns null only when there are no candidates.
     */
    fun pickBestLanguage(content: String, candidates: List<Language>): Language? {
        // Zero or one candidate is returned without parsing.
        if (candidates.size <= 1) return candidates.firstOrNull()

        var best: Language? = null
        var bestErrors = Int.MAX_VALUE

        for (language in candidates) {
            // a failed parse scores worst
            val errors = runCatching { countErrors(SourceParser.parseStrict(language.id, content)) }
                .getOrDefault(Int.MAX_VALUE)

            // an error-free parse cannot be beaten
            if (errors == 0) return language

            // The best == null check keeps a candidate even when every parse fails and scores
            // Int.MAX_VALUE.
            if (errors < bestErrors || best == null) {
                best = language
                bestErrors = errors
            }
        }
        return best
    }

    /** counts error nodes in [tree]. */
    fun countErrors(tree: ParseResult): Int {
        // This skips the traversal for trees without errors.
        if (!tree.hasError()) return 0

        var errors = 0
        val stack = ArrayDeque(listOf(tree.root))

        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            // Every error node is counted, including ones nested inside other error nodes.
            if (node.kind == "ERROR" || node.isMissing) errors++
            stack.addAll(node.children)
        }
        return errors
    }
}
