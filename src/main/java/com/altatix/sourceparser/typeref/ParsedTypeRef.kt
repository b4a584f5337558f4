package com.altatix.sourceparser.typeref

/**
 * The raw shape of one parsed type reference: the leaf [name] plus where it sits ([line]) and what
 * kind of thing it names ([kind]). [qualifier] is the raw qualifier word of a qualified reference,
 * or null when there is none. [alias] is the raw import alias, or null. [family] records the
 * resolution family the record belongs to.
 */
data class ParsedTypeRef(
    val name: String,
    val line: Int,
    val kind: String,
    val qualifier: String? = null,
    val alias: String? = null,
    val family: String = "",
)
