package com.altatix.sourceparser.bazel

/** A quoted string inside a list literal, with the source line it is on. */
data class StarlarkString(
    val text: String,
    val line: Int,
)
