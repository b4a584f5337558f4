package com.altatix.sourceparser.usage

/** A member by [name], its optional [owner], and whether the place is its declaration. */
data class MemberPlace(
    val name: String,
    val owner: String?,
    val isDeclaration: Boolean,
)
