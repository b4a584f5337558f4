package app.parse

import com.altatix.sourceparser.parse.ParsedChunk
import com.altatix.sourceparser.parse.ParsedSymbol

/**
 * Builds embeddable [ParsedChunk]s from a list of symbols.
 *
 * Each callable gets a function chunk, split into overlapping parts when it is long.
 * Non-callables get a declaration chunk that runs up to just before their first
 * nested callable, capped at [STRUCTURAL_BODY_LINES] lines.
 *
 * Lines above the first symbol form a "header" chunk, and runs of lines that no
 * chunk covers are grouped into "window" chunks when they hold at least two
 * non-blank lines.
 */
internal object ChunkBuilder {

    /** Maximum length of a non-callable's declaration chunk. */
    private const val STRUCTURAL_BODY_LINES = 60

    /** Length of each part when a long range is split, and cap of the header chunk. */
    private const val MAX_WINDOW_LINES = 60

    /** Number of lines shared by consecutive parts of a split range. */
    private const val WINDOW_OVERLAP_LINES = 10

    fun buildChunks(
        path: String,
        lines: List<String>,
        symbols: List<ParsedSymbol>,
    ): List<ParsedChunk> {
        // Callable chunks are added first, then declaration chunks, then the header, and window
        // chunks last, because windows only fill lines that no earlier chunk marked covered.
        val chunks = mutableListOf<ParsedChunk>()
        // Tracks which 1-based lines are already covered so leftover ranges can be windowed.
        val covered = BooleanArray(lines.size + 2)

        val callables = symbols.filter { it.callable }
        for (sym in callables) {
            addClampedRange(lines, covered, chunks, path, sym.startLine, sym.endLine, "function", sym)
        }

        for (sym in symbols.filter { !it.callable }) {
            // Body = up to just before the next nested callable, capped at STRUCTURAL_BODY_LINES.
            val nextNested = callables
                .filter { it.startLine > sym.startLine && it.startLine <= sym.endLine }
                .minOfOrNull { it.startLine }
            val bodyEnd = minOf(
                sym.endLine,
                minOf((nextNested ?: (sym.endLine + 1)) - 1, sym.startLine + STRUCTURAL_BODY_LINES - 1),
            )
            // maxOf keeps at least the declaration's first line when its end line comes before its
            // start.
            addChunk(lines, covered, chunks, path, sym.startLine, maxOf(sym.startLine, bodyEnd), if (sym.kind == "element") "element" else "class", sym)
        }

        // File header: the lines above the first symbol, capped.
        val firstSymbolLine = symbols.minOfOrNull { it.startLine }
        if (firstSymbolLine != null && firstSymbolLine > 1) {
            addChunk(lines, covered, chunks, path, 1, minOf(firstSymbolLine - 1, MAX_WINDOW_LINES), "header", null)
        }

        // Group runs of uncovered lines into window chunks.
        var runStart = -1
        // Line lines.size + 1 counts as covered so that a run reaching the end of the file is
        // still closed and emitted.
        for (i in 1..(lines.size + 1)) {
            val isCovered = i > lines.size || covered[i]
            if (!isCovered && runStart < 0) runStart = i
            if (isCovered && runStart >= 0) {
                val runEnd = i - 1
                if ((runStart..runEnd).count { lines[it - 1].isNotBlank() } >= 2) {
                    addClampedRange(lines, covered, chunks, path, runStart, runEnd, "window", null)
                }
                runStart = -1
            }
        }

        // Chunks with the same path, kind, range and symbol hash to the same id; only the first
        // one is kept.
        return chunks.distinctBy { it.id }
    }

    private fun addChunk(
        lines: List<String>,
        covered: BooleanArray,
        out: MutableList<ParsedChunk>,
        path: String,
        startLine: Int,
        endLine: Int,
        kind: String,
        sym: ParsedSymbol?,
    ) {
        val s = startLine.coerceIn(1, maxOf(1, lines.size))
        val e = endLine.coerceIn(s, maxOf(1, lines.size))
        val body = lines.subList(s - 1, minOf(e, lines.size)).joinToString("\n")
        if (body.isBlank()) return
        for (l in s..e) covered[l] = true
        // The text is cut at 8000 characters while startLine and endLine still give the full
        // range.
        out += ParsedChunk(
            id = SourceParser.shortHash("$path|$kind|$s|$e|${sym?.id}"),
            path = path,
            startLine = s,
            endLine = e,
            symbolId = sym?.id,
            symbolName = sym?.qualified,
            kind = kind,
            text = body.take(8000),
        )
    }

    private fun addClampedRange(
        lines: List<String>,
        covered: BooleanArray,
        out: MutableList<ParsedChunk>,
        path: String,
        fromLine: Int,
        toLine: Int,
        kind: String,
        sym: ParsedSymbol?,
    ) {
        val last = minOf(toLine, maxOf(1, lines.size))
        // Ranges of up to 80 lines stay whole even though split parts are only 60 lines long.
        if (last - fromLine + 1 <= 80) {
            addChunk(lines, covered, out, path, fromLine, last, kind, sym)
            return
        }
        // Long range: split into overlapping parts of MAX_WINDOW_LINES lines.
        var s = fromLine
        while (s <= last) {
            val e = minOf(last, s + MAX_WINDOW_LINES - 1)
            addChunk(lines, covered, out, path, s, e, kind, sym)
            if (e == last) break
            s = e - WINDOW_OVERLAP_LINES + 1
        }
    }
}
