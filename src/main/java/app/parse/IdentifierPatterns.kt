package app.parse

/**
 * Shared identifier vocabulary and qualified-name navigation.
 */
object IdentifierPatterns {

  /** Bare-identifier grammar kinds. */
  val identifierKinds: Set<String> = setOf(
    "identifier", "simple_identifier", "type_identifier", "property_identifier",
    "field_identifier", "name", "constant", "namespace_identifier",
    "shorthand_property_identifier", "private_property_identifier",
    "destructor_name", "operator_name",
  )

  /** A name of word characters, dots and dashes, e.g. `pkg.mod`. */
  val refNameRegex = Regex("[A-Za-z0-9_][A-Za-z0-9_.-]*")

  /** A bare identifier: letters, digits, `_` and `$`, not starting with a digit. */
  val identifierRegex = Regex("[A-Za-z_$][A-Za-z0-9_$]*")

  /** The final segment of a possibly-qualified name, e.g. `fetch` from `api::client::fetch`. */
  fun lastSegmentOf(result: ParseResult, node: SyntaxNode): String =
    stripGenerics(result.textOf(node))
      .split("::", ".", "\\", "->")
      .last()
      .trim()

  /** Drops anything inside (and including) `<…>`, e.g. `Foo<Bar>` becomes `Foo`. */
  private fun stripGenerics(raw: String): String {
    if ('<' !in raw) return raw
    val out = StringBuilder(raw.length)
    var depth = 0
    for (c in raw) when {
      c == '<' -> depth++
      c == '>' && depth > 0 -> depth--
      depth == 0 -> out.append(c)
    }
    return out.toString()
  }
}
