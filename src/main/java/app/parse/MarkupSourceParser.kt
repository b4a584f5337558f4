/*
 * Parses a markup document and extracts symbols, calls and type references from it. It walks every
 * descendant of the markup tree once. Elements whose start tag has a non-blank id become
 * non-callable "element" symbols named "#id". Script elements of a JavaScript-like type contribute
 * their raw text, and their lang attributes pick the language for a second parse. That text is
 * spliced into a same-length copy of the document, parsed on its own, and passed to
 * SymbolCollector and TypeRefCollector. Everything then goes into one ParsedSource with chunks and
 * a syntax-error flag.
 */
package app.parse

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedCall
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sourceparser.parse.ParsedSymbol
import com.altatix.sourceparser.typeref.ParsedTypeRef

object MarkupSourceParser {
    fun parse(
        filePath: String,
        requestedLanguage: Language,
        content: String,
        lines: List<String>,
        onSyntaxError: (Language, ParseResult) -> Unit,
    ): ParsedSource {
        val tree = SourceParser.parse(requestedLanguage.id, content)
        // Only the lang attributes of script elements change this, and it is used only for the
        // script parse; the result still reports requestedLanguage.
        var language = Language.JAVASCRIPT
        val fileBaseName = SourceParser.baseName(filePath)
        val symbolKeys = SymbolKeyer()
        val symbols = ArrayList<ParsedSymbol>()
        val calls = ArrayList<ParsedCall>()
        val scriptNodes = ArrayList<SyntaxNode>()

        for (node in tree.root.descendants()) {
            when (node.kind) {
                "element" -> {
                    // Elements with neither kind of start tag are skipped, and continue moves on
                    // to the next descendant.
                    val startTag = node.findChildByKind("start_tag", "self_closing_tag") ?: continue
                    val attributes = collectAttributes(tree, startTag)
                    // A missing or blank id skips the element, so id="main" yields the symbol
                    // "#main" but id="  " yields nothing.
                    val id = attributes["id"]?.takeIf { it.isNotBlank() } ?: continue
                    val symbolName = "#$id"
                    symbols += ParsedSymbol(
                        id = symbolKeys.key(filePath, fileBaseName, symbolName, "element"),
                        name = symbolName,
                        owner = fileBaseName,
                        kind = "element",
                        callable = false,
                        language = requestedLanguage.id,
                        path = filePath,
                        startLine = node.startLine,
                        endLine = node.endLine,
                        signature = tree.summaryOf(node),
                        snippet = tree.textOf(node).take(5_000),
                    )
                }
                "script_element" -> {
                    // Without a start tag the attributes are empty, so the blank type below counts
                    // as JavaScript.
                    val startTag = node.findChildByKind("start_tag")
                    val attributes = if (startTag != null) collectAttributes(tree, startTag) else emptyMap()
                    val type = attributes["type"].orEmpty().lowercase()
                    val languageHint = attributes["lang"].orEmpty().lowercase()
                    // Order matters: "tsx" always wins, while "ts" only upgrades from JavaScript.
                    // With lang="tsx" then lang="ts" the result stays TSX. The lang of
                    // non-JavaScript scripts is read too.
                    when {
                        languageHint == "tsx" -> language = Language.TSX
                        languageHint in setOf("ts", "typescript") && language == Language.JAVASCRIPT -> {
                            language = Language.TYPESCRIPT
                        }
                    }
                    // type="module" and type="text/javascript" qualify, while a type such as
                    // "text/template" does not.
                    val isJavaScriptType = type.isBlank() || type.contains("javascript") || type.contains("module")
                    val rawText = node.findChildByKind("raw_text")
                    // A script with no raw_text child adds nothing.
                    if (isJavaScriptType && rawText != null) scriptNodes += rawText
                }
            }
        }

        val typeRefs = ArrayList<ParsedTypeRef>()
        // Starts from the markup tree's own errors; the script parse can only add to this flag.
        var hasSyntaxError = tree.hasError()
        if (scriptNodes.isNotEmpty()) {
            // The scripts are parsed again on their own. Replacing the surrounding markup with spaces
            // keeps every offset and line number, so positions from that parse still point into the
            // original document.
            val scriptBuilder = StringBuilder(content.length)
            val markupIndex = SourceIndex(content)
            var cursor = 0
            for ((index, scriptNode) in scriptNodes.withIndex()) {
                // Node positions pass through normalizeOffset before being used as string indices
                // into content.
                val startOffset = markupIndex.normalizeOffset(scriptNode.startByte)
                val endOffset = markupIndex.normalizeOffset(scriptNode.endByte)
                // substring needs each script to start at or after the previous one's end,
                // otherwise it throws.
                val between = content.substring(cursor, startOffset)
                // Example: two scripts split by "</script><script>" (17 characters, no newline)
                // give ';' plus 16 spaces, so the length is unchanged. The first script never gets
                // a semicolon.
                if (index > 0 && !between.contains('\n') && between.isNotEmpty()) {
                    // Scripts sharing a line are separated by a semicolon.
                    scriptBuilder.append(';')
                    repeat(between.length - 1) { scriptBuilder.append(' ') }
                } else {
                    // Newlines are kept and every other character becomes a space, so line numbers
                    // still match.
                    between.forEach { scriptBuilder.append(if (it == '\n') '\n' else ' ') }
                }
                scriptBuilder.append(content, startOffset, endOffset)
                cursor = endOffset
            }
            // Blanking the tail leaves the builder exactly content.length characters long.
            content.substring(cursor).forEach { scriptBuilder.append(if (it == '\n') '\n' else ' ') }

            val scriptTree = SourceParser.parse(language.id, scriptBuilder.toString())
            // The callback runs for every script parse, whether or not it has errors, and never
            // runs when there are no scripts.
            onSyntaxError(language, scriptTree)
            hasSyntaxError = hasSyntaxError || scriptTree.hasError()
            // The parse uses the detected script language, but symbols are labelled with
            // requestedLanguage as their source language.
            val extracted = SymbolCollector(filePath, language, scriptTree, requestedLanguage).apply { collect() }
            symbols += extracted.symbols
            calls += extracted.calls
            typeRefs += TypeRefCollector(language, scriptTree).collect()
        }

        // Non-import type references that name a non-callable symbol go to ownTypeRefs,
        // and all others stay in typeRefs. The two lists split typeRefs with no overlap.
        val nonCallableNames = SourceParser.nonCallableNames(symbols)
        // Chunks are built from all symbols, element ids as well as script definitions.
        return ParsedSource(
            path = filePath,
            language = requestedLanguage,
            symbols = symbols,
            calls = calls,
            chunks = ChunkBuilder.buildChunks(filePath, lines, symbols),
            lines = lines.size,
            hasError = hasSyntaxError,
            typeRefs = typeRefs.filterNot { it.kind != "import" && it.name in nonCallableNames },
            ownTypeRefs = typeRefs
                .filter { it.kind != "import" && it.name in nonCallableNames },
        )
    }

    /**
     * Attribute names are lowercased. With duplicate names, associate keeps the last value. An
     * attribute without a name is stored under "".
     */
    private fun collectAttributes(tree: ParseResult, startTag: SyntaxNode): Map<String, String> =
        startTag.children.filter { it.kind == "attribute" }.associate { attribute ->
            val name = attribute.findChildByKind("attribute_name")?.let(tree::textOf)?.lowercase().orEmpty()
            // For id="main", the attribute_value inside the quoted value gives main without
            // quotes. If that is missing, a direct attribute_value is used, and otherwise "" (as
            // for a bare attribute).
            val value = (
                attribute.findChildByKind("quoted_attribute_value")
                    ?.let { it.findChildByKind("attribute_value") ?: attribute.findChildByKind("attribute_value") }
                    ?: attribute.findChildByKind("attribute_value")
                )?.let(tree::textOf).orEmpty()
            name to value
        }
}
