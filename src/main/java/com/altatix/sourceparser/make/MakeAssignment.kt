/*
 * Holds one assignment: its name, operator string, value words and line.
 */
package com.altatix.sourceparser.make

data class MakeAssignment(
    val name: String,
    val operator: String,
    val words: List<String>,
    val line: Int,
)
