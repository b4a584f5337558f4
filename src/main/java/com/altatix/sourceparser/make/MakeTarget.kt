/*
 * Holds one target: its name, line, recipe strings, an optional note and prerequisites, which
 * default to empty.
 */
package com.altatix.sourceparser.make

data class MakeTarget(
    val name: String,
    val line: Int,
    val recipe: List<String>,
    val note: String? = null,
    val prerequisites: List<String> = emptyList(),
)
