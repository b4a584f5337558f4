package app.parse

/**
 * The tree plus its source buffer. Text is extracted from the buffer by byte range.
 */
class ParseResult(val root: SyntaxNode, val source: ByteArray, private val hasErrors: Boolean) {
    fun hasError(): Boolean = hasErrors

    fun textOf(node: SyntaxNode): String = textBetween(node.startByte, node.endByte)

    fun textBetween(start: Int, end: Int): String {
        // Out-of-range spans are clamped, never thrown. With size 10, start 12 and end 20 give "",
        // and end < start also gives "".
        val s = start.coerceIn(0, source.size)
        val len = (end - s).coerceIn(0, source.size - s)
        return String(source, s, len)
    }

    /** First line of the node's source, trimmed and shortened to [maxLength] with an ellipsis. */
    fun summaryOf(node: SyntaxNode, maxLength: Int = 200): String {
        val line = textOf(node).lineSequence().firstOrNull().orEmpty().trim()
        // The result is at most maxLength characters. maxLength must be ≥ 1 for non-empty lines,
        // or take(-1) throws.
        return if (line.length <= maxLength) line else line.take(maxLength - 1) + "…"
    }
}
