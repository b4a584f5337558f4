package app.parse

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedCall
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sourceparser.parse.ParsedSymbol
import com.altatix.sourceparser.parse.ParsedType
import com.altatix.sourceparser.parse.ParsedTypeFile
import io.xberg.treesitterlanguagepack.Node
import io.xberg.treesitterlanguagepack.TreeSitterLanguagePack
import java.security.MessageDigest
import java.util.HexFormat

/**
 * Parses source files into symbols, calls, chunks, imports and type references,
 * and derives short content hashes for symbol keys.
 */
object SourceParser {

  fun parse(
    path: String,
    lang: Language,
    content: String,
    onParsed: (Language, ParseResult) -> Unit = { _, _ -> },
  ): ParsedSource {
    val lines = content.lines()
    // Markup languages go to their own parser and never reach the tree parser.
    if (Language.MARKUP.contains(lang)) {
      return MarkupSourceParser.parse(path, lang, content, lines, onParsed)
    }

    val result = SourceParser.parse(lang.id, content)
    // The callback sees the raw tree before any symbols are collected.
    onParsed(lang, result)

    // Collect symbols and calls once and share them below.
    val collector = SymbolCollector(path, lang, result)
    // collect() fills symbols and calls, and must run before either is read.
    collector.collect()
    // For Bash and Make, keep only the calls that name a function defined in the file.
    val calls = if (lang == Language.BASH || lang == Language.MAKE) {
      val definedFunctions = collector.symbols.filter { it.callable }.mapTo(HashSet()) { it.name }
      collector.calls.filter { it.name in definedFunctions }
    } else {
      collector.calls
    }

    val typeRefCollector = TypeRefCollector(lang, result)
    val typeRefs = typeRefCollector.refs
    // Names of the file's non-callable symbols; non-import refs to them become references.
    val nonCallables = nonCallableNames(collector.symbols)

    val chunks = ChunkBuilder.buildChunks(path, lines, collector.symbols)

    // The imports and references filters split typeRefs with no overlap. Import refs always go to
    // imports; other refs go to references only when they name a symbol of this file.
    return ParsedSource(
      path = path,
      language = lang,
      symbols = collector.symbols,
      calls = calls,
      chunks = chunks,
      lines = lines.size,
      hasError = result.hasError(),
      typeRefs = typeRefs.filter { it.kind == "import" || it.name !in nonCallables },
      pkg = typeRefCollector.moduleName,
      ownTypeRefs = typeRefs.filter { it.kind != "import" && it.name in nonCallables },
    )
  }

  fun parseTypes(lang: Language, content: String): ParsedTypeFile {
    if (Language.MARKUP.contains(lang)) {
      // Markup has no types, so it yields an empty, error-free result.
      return ParsedTypeFile(pkg = null, hasError = false, types = emptyList(), imports = emptyList())
    }
    val result = SourceParser.parse(lang.id, content)
    val resolver = DeclarationResolver(lang, result)
    val types = mutableListOf<ParsedType>()
    val exportedIdentifiers = mutableListOf<String>()
    val javaScript = lang == Language.TYPESCRIPT || lang == Language.TSX || lang == Language.JAVASCRIPT

    // An explicit stack avoids recursion depth limits on deeply nested trees.
    val nodes = ArrayDeque<ScopedNode>().apply { addLast(ScopedNode(result.root, "")) }
    while (nodes.isNotEmpty()) {
      val scoped = nodes.removeLast()
      val node = scoped.node
      // A named type node replaces the owner for its own children only.
      var ownerName = scoped.owner

      // Top-level JS/TS `export default`: either an inline declaration or an
      // identifier naming a declaration defined elsewhere in the file.
      if (javaScript && node.kind == "export_statement" && ownerName.isEmpty()) {
        val declaration = node.findChildByField("declaration") ?: node.findChildByField("value")
        val value = node.findChildByField("value")
        when {
          // The default keyword must lie between the export start and the declaration, so `export
          // class A` adds no default entry.
          declaration != null && declaration.kind in lang.types &&
            hasDefaultKeyword(result, node.startByte, declaration.startByte) ->
            types += ParsedType("default", ownerName, resolver.kindOf(declaration))
          value?.kind == "identifier" &&
            hasDefaultKeyword(result, node.startByte, value.startByte) ->
            exportedIdentifiers += result.textOf(value)
        }
      }

      if (node.kind in lang.types) {
        val name = resolver.typeNameOf(node)
        // Namespaces neither add a type nor become an owner; impl blocks only become an owner.
        if (name != null && node.kind != "namespace_definition") {
          if (node.kind != "impl_item") {
            types += ParsedType(name, ownerName, resolver.kindOf(node))
          }
          ownerName = name
        }
      }

      // Children are pushed in reverse, so the first child pops first and the walk stays pre-order
      // in source order.
      for (i in node.children.indices.reversed()) {
        nodes.addLast(ScopedNode(node.children[i], ownerName))
      }
    }

    // `export default x;` adds a default entry with the kind of the top-level type named x.
    if (exportedIdentifiers.isNotEmpty()) {
      // This is resolved after the walk, so the identifier may name a type declared later. With
      // duplicate names, associateBy keeps the last one.
      val topLevel = types.filter { it.owner.isEmpty() }.associateBy { it.name }
      for (identifier in exportedIdentifiers) {
        // An identifier naming no top-level type adds nothing.
        topLevel[identifier]?.let { types += ParsedType("default", "", it.kind) }
      }
    }

    val typeRefs = TypeRefCollector(lang, result)
    val imports = typeRefs.refs.filter { it.kind == "import" }
    return ParsedTypeFile(
      pkg = typeRefs.moduleName,
      hasError = result.hasError(),
      types = types,
      imports = imports,
    )
  }

  private fun hasDefaultKeyword(result: ParseResult, from: Int, until: Int): Boolean {
    // An empty or inverted range holds no text to check.
    if (until <= from) return false
    // Splitting on whitespace matches "default" only as a whole word.
    val words = result.textBetween(from, until).split(' ', '\n', '\t', '\r')
    return "default" in words
  }

  private class ScopedNode(val node: SyntaxNode, val owner: String)

  fun nonCallableNames(symbols: List<ParsedSymbol>): Set<String> =
    symbols.filter { !it.callable }.mapTo(HashSet()) { it.name }

  /** Call sites found in a pre-order walk of the whole tree. */
  fun parseCalls(lang: Language, result: ParseResult): List<ParsedCall> {
    // Languages without call node kinds skip the walk entirely.
    if (lang.calls.isEmpty()) return emptyList()
    val callParser = CallParser(lang, result)
    val out = mutableListOf<ParsedCall>()
    val nodes = ArrayDeque<SyntaxNode>().apply { addLast(result.root) }
    while (nodes.isNotEmpty()) {
      val node = nodes.removeLast()
      if (node.kind in lang.calls) callParser.parseCall(node)?.let { out += it }
      for (i in node.children.indices.reversed()) nodes.addLast(node.children[i])
    }
    return out
  }

  /** File path -> its base name without extension. */
  fun baseName(path: String): String = path.substringAfterLast('/').substringBeforeLast('.')

  // One digest per thread, reused across calls.
  private val digestHolder = ThreadLocal.withInitial { MessageDigest.getInstance("SHA-256") }
  private val hexFormat = HexFormat.of()

  /** First 8 bytes of a SHA-256 digest, rendered in lowercase hex. */
  fun shortHash(input: String): String {
    val digest = digestHolder.get()
    // Reset drops any partial input left on this thread's digest by an interrupted earlier use.
    digest.reset()
    // Kotlin's toByteArray encodes as UTF-8. Eight bytes render as 16 hex characters.
    return hexFormat.formatHex(digest.digest(input.toByteArray()), 0, 8)
  }

  /**
   * Parses source code into a [ParseResult]. Uses [TreeSitterParser] when it is available;
   * otherwise falls back to the Tree-sitter language pack binding, run through [ParseThrottle].
   *
   * [parseStrict] returns the tree with no node filtering.
   */
  fun parse(lang: String, source: String): ParseResult = if (TreeSitterParser.isAvailable) TreeSitterParser.parse(lang, source) else {
    ParseThrottle.runThrottled { parseFallback(source, lang) }
  }

  /** As [parse] but with no node filtering — for callers that need parser node names/spans. */
  fun parseStrict(lang: String, source: String): ParseResult = if (TreeSitterParser.isAvailable) TreeSitterParser.parse(lang, source, keepSource = true) else {
    ParseThrottle.runThrottled { parseFallbackStrict(source, lang) }
  }

  /**
   * Walks the tree with one cursor in pre-order and rebuilds it as SyntaxNodes. The UTF-8 bytes
   * are kept so that ParseResult can slice node text by byte offsets.
   */
  fun parseTree(lang: String, source: String, strict: Boolean = false): ParseResult {
    val bytes = source.toByteArray()
    TreeSitterLanguagePack.getParser(lang).use { parser ->
      val tree = parser.parse(source).orElseThrow { IllegalStateException("Tree-sitter returned no tree for $lang") }
      tree.use {
        tree.rootNode().use { rootNode ->
          val hasError = rootNode.hasError()
          tree.walk().use { cursor ->
            val root = cursor.node().use { node ->
              buildNode(node, fieldName = null, strict = strict, named = true)
            }
            // Stack of open ancestors; a null entry stands for a skipped node.
            val stack = arrayListOf<SyntaxNode?>(root)

            // Never fails, because the root entry is never null.
            fun lastNonNullNode(list: ArrayList<SyntaxNode?>): SyntaxNode = list.asReversed().firstNotNullOf { it }

            // Visit current node; if named (or strict), add it to the nearest non-skipped
            // ancestor and return the new SyntaxNode so caller can push it. Returns null when skipped.
            fun visitNode(): SyntaxNode? = cursor.node().use { node ->
              val isNamed = node.isNamed()
              // Unnamed nodes are dropped outside strict mode. Null is still pushed
              // so that stack depth keeps matching cursor depth.
              if (!isNamed && !strict) {
                null
              } else {
                val fieldName = cursor.fieldName().orElse(null)
                val child = buildNode(node, fieldName, strict = strict, named = isNamed)
                // A skipped node's children attach to its nearest kept ancestor.
                lastNonNullNode(stack).addChild(child)
                child
              }
            }

            // Descends if it can, else moves to the next sibling, else climbs until a
            // sibling exists.
            while (true) {
              if (cursor.gotoFirstChild()) {
                stack.add(visitNode())
                continue
              }
              while (!cursor.gotoNextSibling()) {
                if (!cursor.gotoParent()) {
                  // gotoParent fails only at the root, so the walk is complete.
                  // Returning here still closes every enclosing use block.
                  return ParseResult(root, bytes, hasError)
                }
                // Closing an ancestor — drop it from the stack.
                stack.removeAt(stack.lastIndex)
              }
              // After gotoNextSibling(), pop self (siblings share the parent) and
              // hang the new sibling off the same still-open parent.
              stack.removeAt(stack.lastIndex)
              stack.add(visitNode())
            }
          }
        }
      }
    }
  }

  // The fallback binding cannot parse embedded NUL characters.
  private fun parseFallback(source: String, lang: String): ParseResult {
    // Throws IllegalArgumentException before any native parser is created.
    require('\u0000' !in source) { "The fallback Tree-sitter binding cannot parse embedded NULs" }
    return parseTree(lang, source)
  }

  private fun parseFallbackStrict(source: String, lang: String): ParseResult {
    require('\u0000' !in source) { "The fallback Tree-sitter binding cannot parse embedded NULs" }
    return parseTree(lang, source, strict = true)
  }

  /**
   * kindId is masked to its low 16 bits, so a sign-extended -1 reads as 65535.
   */
  private fun buildNode(
    node: Node,
    fieldName: String?,
    strict: Boolean,
    named: Boolean,
  ): SyntaxNode {
    val kind = node.kind()
    val start = node.startByte().toInt()
    val end = node.endByte().toInt()
    // Tree-sitter rows are zero-based, so 1 is added to make 1-based lines.
    val startLine = node.startPosition().row().toInt() + 1
    val endPos = node.endPosition()
    val rawEndLine = endPos.row().toInt() + 1
    // Clamp end-line when the node terminates at column 0 → use the prior line.
    val endLine = if (endPos.column() == 0L && rawEndLine > node.startPosition().row().toInt() + 1) {
      rawEndLine - 1
    } else {
      rawEndLine
    }
    // The extra and missing flags are only recorded in strict mode.
    return SyntaxNode(
      kind = kind,
      fieldName = fieldName,
      startByte = start,
      endByte = end,
      startLine = startLine,
      endLine = endLine,
      isNamed = named,
      isExtra = strict && node.isExtra(),
      isMissing = strict && node.isMissing(),
      kindId = node.kindId() and 0xFFFF,
    )
  }
}
