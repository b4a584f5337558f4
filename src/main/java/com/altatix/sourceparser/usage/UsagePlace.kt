package com.altatix.sourceparser.usage

/** A source position: a line and a character within it. */
data class UsagePlace(val line: Int, val character: Int)
