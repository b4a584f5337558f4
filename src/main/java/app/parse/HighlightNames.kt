package app.parse

import com.altatix.sourceparser.Language
import io.xberg.treesitterlanguagepack.TreeSitterLanguagePack
import java.util.concurrent.ConcurrentHashMap

/** The node names a grammar's `highlights.scm` captures as builtins. */
object HighlightNames {
  private val cache = ConcurrentHashMap<Language, Set<String>>()

  /** The node names captured as `@variable.builtin` in the highlight queries of [language]'s family. */
  fun namesFor(language: Language): Set<String> = collectNames(language, cache, this::highlightsQuery, this::loadQuery)

  /**
   * Collect the names from [language]'s in-family grammars. The result is cached only
   * when every highlight query that was found could be parsed.
   */
  fun collectNames(
    language: Language,
    cache: ConcurrentHashMap<Language, Set<String>>,
    highlights: (String) -> String?,
    query: (String) -> ParseResult?,
  ): Set<String> {
    cache[language]?.let { return it }
    val names = mutableSetOf<String>()
    var complete = true
    // Every grammar in the language's family contributes its names.
    Language.entries
      .filter { it.family == language.family }
      .map { it.id }
      .distinct()
      .forEach { id ->
        // A grammar without a highlights query is skipped and does not make the result incomplete;
        // one whose query fails to load leaves it uncached, so a later call tries again.
        val source = runCatching { highlights(id) }.getOrElse { complete = false; null } ?: return@forEach
        val result = query(source)
        if (result == null) {
          // A parse failure leaves the result uncached, so a later call tries again.
          complete = false
        } else {
          names += result.capturedNames()
        }
      }
    // Concurrent callers may each compute the set. The first stored set stays, and later callers
    // still return their own equal set.
    return names.toSet().also { if (complete) cache.putIfAbsent(language, it) }
  }

  private fun highlightsQuery(name: String): String? = TreeSitterLanguagePack.getHighlightsQuery(name)

  private fun loadQuery(query: String): ParseResult? =
    try {
      // Highlight queries are parsed with the "query" grammar, which must itself be available.
      SourceParser.parse("query", query)
    } catch (e: Throwable) {
      null
    }

  private fun ParseResult.capturedNames(): Set<String> =
    root.children
      .filter { pattern ->
        pattern.kind == "named_node" &&
          pattern.children.none {
            // Only bare patterns count: `(self) @variable.builtin` gives "self", while a pattern
            // with child nodes or fields is skipped.
            it.kind == "named_node" || it.kind == "anonymous_node" || it.kind == "field_definition"
          } &&
          pattern.children.any { capture ->
            capture.kind == "capture" &&
              capture.findChildByField("name")?.let { textOf(it) } == "variable.builtin"
          }
      }
      .mapNotNull { pattern -> pattern.findChildByField("name")?.let { textOf(it) } }
      .toSet()
}
