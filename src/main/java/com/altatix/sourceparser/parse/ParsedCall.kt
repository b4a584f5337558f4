package com.altatix.sourceparser.parse

/** One call found in parsed source. */
data class ParsedCall(
    val callerId: String,
    val name: String,
    val receiver: String?,
    val receiverType: String?,
    val arguments: String,
    val line: Int,
    val constructs: Boolean,
    val family: String,
    /** Line of the call's own name token; defaults to [line]. */
    val nameLine: Int = line,
    val nameColumn: Int = -1,
    val held: Boolean = false
)
