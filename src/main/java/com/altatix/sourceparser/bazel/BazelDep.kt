package com.altatix.sourceparser.bazel

/** A `bazel_dep(name=..., version=...)` entry in MODULE.bazel. */
data class BazelDep(
    val name: String,
    val version: String?,
    val dev: Boolean,
    val line: Int,
)
