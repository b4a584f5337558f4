/*
 * Holds one session: its name, line and an optional note, with a default flag that is true unless
 * set.
 */
package com.altatix.sourceparser.nox

data class NoxSession(
    val name: String,
    val line: Int,
    val note: String? = null,
    val default: Boolean = true,
)
