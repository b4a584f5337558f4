package com.altatix.sourceparser.parse

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.typeref.ParsedTypeRef

/**
 * The output of parsing one source file: the declared symbols, the call sites and the chunks found
 * in it. A partial parse (`hasError`) still carries whatever symbols/calls were recovered.
 */
data class ParsedSource(
  val path: String,
  val language: Language,
  val symbols: List<ParsedSymbol>,
  val calls: List<ParsedCall>,
  val chunks: List<ParsedChunk>,
  val lines: Int,
  val hasError: Boolean,
  /** Type references in this file. */
  val typeRefs: List<ParsedTypeRef> = emptyList(),
  /** The enclosing package/namespace (`com.foo.bar`), or null. */
  val pkg: String? = null,
  /** The type references attributed to this file's own symbols. */
  val ownTypeRefs: List<ParsedTypeRef> = emptyList(),
)
