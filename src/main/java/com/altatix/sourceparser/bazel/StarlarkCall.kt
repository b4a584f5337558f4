package com.altatix.sourceparser.bazel

/** A Starlark call with its keyword arguments. */
data class StarlarkCall(
    val function: String,
    val line: Int,
    val strings: Map<String, String>,
    val flags: Map<String, Boolean>,
    /** Keyword arguments whose value is a list literal, e.g. `deps`, `srcs`. */
    val lists: Map<String, List<StarlarkString>> = emptyMap(),
)
