/*
 * Converts between UTF-8 byte offsets and places in a String, where a place is a 0-based line and
 * a column counted in UTF-16 chars. Two tables are built once: lineStarts holds the char index
 * where each line begins, and lineUtf8Offsets holds that line's byte offset. toOffset adds the
 * bytes before the column to its line's entry. toPlace binary-searches the byte table and then
 * walks chars, and normalizeOffset uses toPlace to round an offset to a char boundary.
 */
package app.parse

import com.altatix.sourceparser.usage.UsagePlace

/**
 * Converts UTF-8 byte offsets in [text] to line/column places and back.
 */
internal class SourceIndex(private val text: String) {
    /**
     * For "ab\ncd" this gives [0, 3].
     */
    private val lineStarts = buildList {
        add(0)
        text.forEachIndexed { index, c ->
            if (c == '\n') add(index + 1)
        }
    }.toIntArray()
    private val lineUtf8Offsets = IntArray(lineStarts.size).also { offsets ->
        for (line in 1 until lineStarts.size) {
            // Each line's byte offset is the previous one plus the bytes of the previous line,
            // including its newline.
            offsets[line] = offsets[line - 1] + utf8Length(lineStarts[line - 1], lineStarts[line])
        }
    }

    fun toOffset(place: UsagePlace): Int? {
        val lineStart = lineStarts.getOrNull(place.line) ?: return null
        val lineEnd = lineStarts.getOrNull(place.line + 1)?.minus(1) ?: text.length
        val end = lineStart + place.character
        // Returns null for a negative column or one past the line's newline position.
        if (place.character < 0 || end > lineEnd) return null
        return lineUtf8Offsets[place.line] + utf8Length(lineStart, end)
    }

    fun toPlace(offset: Int): UsagePlace {
        val candidate = lineUtf8Offsets.binarySearch(offset)
        val line = (if (candidate >= 0) candidate else -candidate - 2).coerceAtLeast(0)
        var currentOffset = lineUtf8Offsets[line]
        var index = lineStarts[line]
        // An offset inside a multi-byte char rounds up to the end of that char.
        while (currentOffset < offset && index < text.length) {
            val charCount = if (
                Character.isHighSurrogate(text[index]) &&
                index + 1 < text.length &&
                Character.isLowSurrogate(text[index + 1])
            ) {
                2
            } else {
                1
            }
            currentOffset += utf8Length(index, index + charCount)
            index += charCount
        }
        return UsagePlace(line, index - lineStarts[line])
    }

    fun normalizeOffset(offset: Int): Int {
        val place = toPlace(offset)
        val lineStart = lineStarts.getOrElse(place.line) { 0 }
        return (lineStart + place.character).coerceIn(0, text.length)
    }

    private fun utf8Length(start: Int, end: Int): Int {
        var bytes = 0
        var index = start
        while (index < end) {
            val c = text[index]
            when {
                c.code < 0x80 -> bytes += 1
                c.code < 0x800 -> bytes += 2
                // A lone surrogate falls through and counts as 3 bytes.
                Character.isHighSurrogate(c) &&
                    index + 1 < end &&
                    Character.isLowSurrogate(text[index + 1]) -> {
                    bytes += 4
                    index++
                }
                else -> bytes += 3
            }
            index++
        }
        return bytes
    }
}
