package app.parse

/**
 * Fetches grammars that are not in the pack's cache yet. [cached] lists the cached names and
 * [fetch] downloads the names it is given; the cached names are read once and again after
 * [reload].
 */
class GrammarDownloader(
    private val cached: () -> Set<String>,
    private val fetch: (List<String>) -> Unit,
) {
    @Volatile
    private var available: Set<String>? = null

    private fun available(): Set<String> = available ?: cached().also { available = it }

    /**
     * Downloads each of [names] that is not cached, one at a time so that one failure does not
     * stop the others, and returns the names still missing afterwards.
     */
    @Synchronized
    fun download(names: Collection<String>): List<String> {
        val missing = names.distinct().filter { it !in available() }
        if (missing.isEmpty()) return emptyList()
        for (name in missing) {
            runCatching { fetch(listOf(name)) }
                .onFailure { System.err.println("Could not download the $name grammar: ${it.message?.take(200)}") }
        }
        reload()
        return missing.filter { it !in available() }
    }

    /** Reads the cache again on the next [download], after grammars were copied into it. */
    fun reload() {
        available = null
    }
}
