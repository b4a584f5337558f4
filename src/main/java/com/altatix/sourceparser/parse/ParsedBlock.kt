package com.altatix.sourceparser.parse

/** One block parsed from a source file. */
data class ParsedBlock(
    val line: Int,
    val endLine: Int,
    val kind: String,
    val syntax: String,
    val title: String,
    val text: String
)
