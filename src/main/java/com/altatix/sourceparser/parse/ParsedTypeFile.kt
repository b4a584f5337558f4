package com.altatix.sourceparser.parse

import com.altatix.sourceparser.typeref.ParsedTypeRef

/** One file's type index: its package, its declared types and its imports. */
data class ParsedTypeFile(
  val pkg: String?,
  val hasError: Boolean,
  val types: List<ParsedType>,
  val imports: List<ParsedTypeRef>,
)
