package com.altatix.sourceparser.parse

/** A declared type: its name, owner and kind. */
data class ParsedType(val name: String, val owner: String, val kind: String)
