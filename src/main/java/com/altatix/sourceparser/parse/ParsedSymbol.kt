package com.altatix.sourceparser.parse

/**
 * A single declared symbol extracted from one file. `qualified` is `owner.name` (or just `name`
 * when the owner is blank). [parameters] and [blocks] default to empty.
 */
data class ParsedSymbol(
  val id: String,
  val name: String,
  val owner: String,
  val kind: String,
  val callable: Boolean,
  val language: String,
  val path: String,
  val startLine: Int,
  val endLine: Int,
  val signature: String,
  val snippet: String,
  val parameters: List<ParsedParameter> = emptyList(),
  val blocks: List<ParsedBlock> = emptyList(),
) {
  /**
   * A whitespace-only owner also counts as blank: owner "Foo", name "bar" gives "Foo.bar"; owner "
   * " gives "bar".
   */
  val qualified: String get() = if (owner.isBlank()) name else "$owner.$name"
}
