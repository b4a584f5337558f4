package com.altatix.sourceparser.parse

/** One line-window chunk of a source file. */
data class ParsedChunk(
    val id: String,
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val symbolId: String?,
    val symbolName: String?,
    val kind: String,
    val text: String
)
