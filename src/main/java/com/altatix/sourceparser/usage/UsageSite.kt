package com.altatix.sourceparser.usage

/**
 * One usage site: its [kind], the enclosing [container] if any, the source [line] text, an optional
 * [name], and an optional [callLine] number.
 */
data class UsageSite(
    val kind: UsageKind,
    val container: String?,
    val line: String,
    val name: String? = null,
    val callLine: Int? = null,
)
