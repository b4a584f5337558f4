package com.altatix.sourceparser.bazel

/**
 * A source-level build rule. Captures its label lists and its scalar string attributes.
 */
data class BuildRule(
    val kind: String,
    val name: String,
    val line: Int,
    val labels: Map<String, List<StarlarkString>> = emptyMap(),
    val strings: Map<String, String> = emptyMap(),
)
