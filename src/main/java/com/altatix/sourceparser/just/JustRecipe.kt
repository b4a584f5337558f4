/*
 * Holds one named recipe: its line, recipe strings, an optional note and a required list that
 * defaults to empty.
 */
package com.altatix.sourceparser.just

data class JustRecipe(
    val name: String,
    val line: Int,
    val recipe: List<String>,
    val note: String? = null,
    val required: List<String> = emptyList(),
)
