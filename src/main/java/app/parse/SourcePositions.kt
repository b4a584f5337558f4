package app.parse

/**
 * Converts byte columns of parsed nodes into char (UTF-16 code-unit) columns.
 * The two agree on ASCII and diverge after any multi-byte character on the line.
 */
object SourcePositions {

  /** Char column of the node's start. Line numbers are unaffected by the encoding. */
  fun positionOf(result: ParseResult, node: SyntaxNode): Pair<Int, Int> {
    val bytes = result.source
    // Clamping keeps the String decode in range when a node's start byte lies past the end of the
    // source.
    val start = node.startByte.coerceIn(0, bytes.size)
    var lineStart = start
    while (lineStart > 0 && bytes[lineStart - 1] != '\n'.code.toByte()) lineStart--
    val prefix = String(bytes, lineStart, start - lineStart, Charsets.UTF_8)
    // prefix.length counts UTF-16 units, not bytes. On a line "éa", a node at byte 3 gets column
    // 2, because "é" is two bytes but one char.
    return node.startLine to prefix.length
  }

  /**
   * Locates the last whole-word occurrence of [occurrence] inside [declaration] that ends
   * no later than the start of [name] (or the declaration's end when [name] is null).
   * Returns its line and char column, or null when there is no such occurrence.
   */
  fun locate(
    result: ParseResult,
    declaration: SyntaxNode,
    name: SyntaxNode?,
    occurrence: String,
  ): Pair<Int, Int>? {
    val bytes = result.source
    val needle = occurrence.toByteArray(Charsets.UTF_8)
    // Only bytes before the name, or before the declaration end, are searched, and never past the
    // source.
    val scanEnd = minOf(name?.startByte ?: declaration.endByte, bytes.size)
    // Scanning backward from the last position where the needle fits makes the first accepted hit
    // the last occurrence.
    var hit = scanEnd - needle.size
    // A hit must not touch another identifier byte on either side: "Id" inside
    // "serId", or inside "IdValue", is a different name.
    while (hit >= declaration.startByte) {
      if (bytes.matchesAt(hit, needle) &&
        !bytes.isIdentifierByte(hit - 1) &&
        !bytes.isIdentifierByte(hit + needle.size)
      ) break
      hit--
    }
    // The loop ran past the declaration start without a whole-word match.
    if (hit < declaration.startByte) return null
    var lineStart = hit
    while (lineStart > 0 && bytes[lineStart - 1] != '\n'.code.toByte()) lineStart--
    var row = 0
    // Newlines between the declaration start and the hit's line give the row offset added to
    // startRow.
    for (i in declaration.startByte until lineStart) if (bytes[i] == '\n'.code.toByte()) row++
    val prefix = String(bytes, lineStart, hit - lineStart, Charsets.UTF_8)
    return (declaration.startLine + row) to prefix.length
  }

  private fun ByteArray.matchesAt(index: Int, needle: ByteArray): Boolean {
    // Out-of-range positions are a mismatch rather than an exception.
    if (index < 0 || index + needle.size > size) return false
    for (offset in needle.indices) if (this[index + offset] != needle[offset]) return false
    return true
  }

  /** Covers multi-byte UTF-8 and identifier punctuation so an occurrence is never a suffix or prefix of a longer name. */
  private fun ByteArray.isIdentifierByte(index: Int): Boolean {
    // Positions outside the array count as a word boundary, so a hit at either end of the source
    // is accepted.
    if (index !in indices) return false
    // Byte is signed, so the mask maps it to 0..255 before the comparisons.
    val value = this[index].toInt() and 0xFF
    return value >= 0x80 ||
      value == '_'.code || value == '$'.code ||
      value in '0'.code..'9'.code ||
      value in 'a'.code..'z'.code ||
      value in 'A'.code..'Z'.code
  }
}
