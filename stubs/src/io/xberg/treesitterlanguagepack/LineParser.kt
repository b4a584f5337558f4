// Part of the language-pack stand-in: what its hand-written, line-based parsers (JustParser,
// DockerfileParser) share. The source is read one char per byte, so string indices are UTF-8 byte
// offsets; the syntax these parsers place is all ASCII.
package io.xberg.treesitterlanguagepack

internal abstract class LineParser(bytes: ByteArray, private val kinds: List<String>) {
    protected val text = String(bytes, Charsets.ISO_8859_1)
    private val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

    /** Each line as its start and its end before "\r\n" or "\n". */
    protected val lines: List<Pair<Int, Int>> = lineStarts.map { start ->
        val newline = text.indexOf('\n', start).let { if (it < 0) text.length else it }
        start to (if (newline > start && text[newline - 1] == '\r') newline - 1 else newline)
    }

    /** A node over [start, end): its kind id is its place in the kinds, counted from 1, and an ERROR's is 0xFFFF. */
    protected fun node(kind: String, start: Int, end: Int, field: String? = null, children: List<Syntax> = emptyList(), extra: Boolean = false): Syntax {
        fun row(offset: Int) = lineStarts.binarySearch(offset).let { if (it >= 0) it else -it - 2 }
        val (startRow, endRow) = row(start) to row(end)
        val error = kind == "ERROR" || children.any { it.error }
        val id = if (kind == "ERROR") 0xFFFF else kinds.indexOf(kind) + 1
        return Syntax(kind, id, field, start, end, startRow, start - lineStarts[startRow], endRow, end - lineStarts[endRow], extra = extra, error = error)
            .also { it.children.addAll(children) }
    }
}
