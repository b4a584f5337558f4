/*
 * Holds one parsed declaration: its name, kind, line span, type flag and members.
 */
package com.altatix.sourceparser.declaration

data class Declaration(
    val name: String,
    val kind: String,
    val startLine: Int,
    val nameLine: Int,
    val endLine: Int,
    val isType: Boolean,
    val members: List<DeclaredMember> = emptyList(),
)
