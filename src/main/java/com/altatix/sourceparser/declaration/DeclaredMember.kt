/*
 * Records one member's name, kind, line number and signature text.
 */
package com.altatix.sourceparser.declaration

data class DeclaredMember(
    val name: String,
    val kind: String,
    val line: Int,
    val signature: String,
)
