package com.altatix.sourceparser.parse

/** One parameter of a parsed callable: its name and its declared type. */
data class ParsedParameter(val name: String, val type: String)
