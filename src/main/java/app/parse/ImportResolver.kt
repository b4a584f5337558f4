/*
 * Collects the names of modules, packages or files that a source text imports, for several
 * languages. resolveImports picks a route by language: markup has each of its script elements
 * reparsed as JavaScript or TypeScript, Groovy is parsed with the Java grammar and read from its
 * import declarations, and other languages are parsed once and handed to namesFromTree. Each route
 * walks the syntax tree with small node helpers and returns plain strings. Nothing is stored
 * between calls, since each call parses its own tree.
 */
package app.parse

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.typeref.ParsedTypeRef

object ImportResolver {
    fun resolveImports(language: Language, source: String): List<String> {
        val imports =
            when {
                language in Language.MARKUP -> namesFromSource(language, source)

                // Groovy text is parsed with the Java grammar, so only the import forms that
                // grammar recognises are found.
                language == Language.GROOVY ->
                    javaImports(SourceParser.parse(Language.JAVA.id, source))

                else -> {
                    val tree = SourceParser.parse(language.id, source)
                    namesFromTree(language, tree)
                }
            }
        // Blank names produced by the helpers are dropped here, and distinct keeps the first
        // occurrence of each name in order.
        return imports.filter { it.isNotEmpty() }.distinct()
    }

    /**
     * Results follow document order, one script element after another.
     */
    private fun namesFromSource(language: Language, source: String): List<String> {
        val tree = SourceParser.parse(language.id, source)
        return tree.root
            .descendants()
            .filter { it.isScriptNode }
            .flatMap { scriptImports(tree, it) }
            .toList()
    }

    /**
     * Import names for a source that has already been parsed.
     */
    private fun namesFromTree(language: Language, tree: ParseResult): List<String> =
        when (language) {
            Language.KOTLIN, Language.JAVA ->
                importRefs(language, tree).map { ref ->
                    val qualifier = ref.qualifier.orEmpty()
                    // Example: qualifier "java.util" with name "List" gives "java.util.List", with
                    // name "*" gives "java.util", and with no qualifier gives the bare name.
                    when {
                        ref.name != "*" && qualifier.isNotEmpty() -> "$qualifier.${ref.name}"
                        qualifier.isNotEmpty() -> qualifier
                        else -> ref.name
                    }
                }

            // A module import contributes its qualifier, falling back to the name when none is
            // present, and require or dynamic import calls anywhere in the tree are appended after
            // these.
            Language.TYPESCRIPT, Language.TSX, Language.JAVASCRIPT ->
                importRefs(language, tree).map { it.qualifier ?: it.name } +
                    tree.root.requiredModules(tree)

            Language.PYTHON, Language.GO ->
                importRefs(language, tree).map { it.qualifier ?: it.name }

            Language.RUST -> tree.root.descendants()
                .flatMap { it.useTargets(tree) }
                .toList()

            Language.SCALA -> tree.root.descendants()
                .filter { it.isImportNode }
                .flatMap { it.expandScopedPaths(tree) }
                .toList()

            else -> emptyList()
        }

    /**
     * TypeRefCollector gathers every kind of reference, and only those of kind "import" are kept.
     */
    private fun importRefs(language: Language, tree: ParseResult): List<ParsedTypeRef> =
        TypeRefCollector(language, tree)
            .collect()
            .filter { it.kind == "import" }

    private fun SyntaxNode.requiredModules(tree: ParseResult): List<String> =
        descendants()
            .filter { it.isCallNode }
            .mapNotNull { it.requireTarget(tree) }
            .toList()

    /**
     * Only direct children of the root are examined, so an import nested deeper in the tree is not
     * reported.
     */
    private fun javaImports(tree: ParseResult): List<String> =
        tree.root.children
            .filter { it.kind == "import_declaration" }
            .mapNotNull { declaration ->
                val name = declaration.findChildByKind("scoped_identifier", "identifier") ?: return@mapNotNull null
                // Whitespace is removed so that a spaced name such as "a . b" becomes "a.b".
                val base = nodeText(tree, name).filterNot(Char::isWhitespace)
                // The text between the keyword and the name decides whether this is a static
                // import.
                val header = tree.textBetween(declaration.startByte, name.startByte)
                when {
                    "static" !in header -> base
                    // A static member import such as "static a.B.c" reports its owning type "a.B",
                    // while a static wildcard keeps "a.B". A name without a dot yields "", which
                    // resolveImports later drops.
                    declaration.findChildByKind("asterisk") == null -> base.substringBeforeLast('.', "")
                    else -> base
                }
            }

    /**
     * Groups the declaration's `path` children into dotted chains: a path
     * separated from the previous one only by `.` joins its chain, any other
     * path starts a new one.
     */
    private fun SyntaxNode.expandScopedPaths(tree: ParseResult): List<String> {
        val groups = mutableListOf<MutableList<String>>()
        var previous: SyntaxNode? = null
        for (child in findChildrenByField("path")) {
            // The first path has no previous node, so it always opens a group, and groups.last()
            // therefore always has a group to return.
            val dottedToPrevious =
                previous?.let { tree.textBetween(it.endByte, child.startByte).trim() == "." } == true
            if (!dottedToPrevious) groups.add(mutableListOf())
            groups.last().add(nodeText(tree, child))
            previous = child
        }
        // Example: paths "a" and "b" separated by "." followed by "c" after a comma give ["a.b",
        // "c"].
        return groups.map { it.joinToString(".") }
    }

    private fun SyntaxNode.useTargets(tree: ParseResult): List<String> =
        when (kind) {
            "use_declaration" -> findChildByField("argument")?.usePaths(tree).orEmpty()
            "extern_crate_declaration" -> findChildByField("name")?.let { listOf(nodeText(tree, it)) } ?: emptyList()
            else -> emptyList()
        }

    /**
     * Identifier-like nodes return their full text including "::", and a wildcard reports the path
     * in front of it, so "a::b::*" gives "a::b".
     */
    private fun SyntaxNode.usePaths(tree: ParseResult): List<String> =
        when (kind) {
            "identifier", "self", "crate", "super", "scoped_identifier" -> listOf(nodeText(tree, this))
            "use_wildcard" -> firstNamedChild()?.usePaths(tree).orEmpty()
            // `a::{b, self}` puts its path before each item; `self` names the path itself.
            "scoped_use_list" -> {
                // When there is no prefix, list items are returned unchanged. With prefix "a",
                // items "b" and "self" become "a::b" and "a".
                val prefix = findChildByField("path")?.let { nodeText(tree, it) }
                findChildByField("list")?.usePaths(tree).orEmpty()
                    .map { if (prefix == null) it else if (it == "self") prefix else "$prefix::$it" }
            }
            "use_list" ->
                children
                    .filter { !it.isExtra }
                    .flatMap { it.usePaths(tree) }
            else ->
                findChildByField("path")?.usePaths(tree)
                    ?: findChildByField("name")?.usePaths(tree)
                    ?: findChildByField("list")?.usePaths(tree)
                    ?: emptyList()
        }

    private val SyntaxNode.isImportNode: Boolean
        get() =
            kind == "import_declaration" // Scala

    private val SyntaxNode.isCallNode: Boolean
        get() =
            kind == "call_expression" // TypeScript/JavaScript

    private val SyntaxNode.isScriptNode: Boolean
        get() =
            kind == "script_element" // HTML

    private fun nodeText(tree: ParseResult, node: SyntaxNode): String = tree.textOf(node)

    /**
     * Returns the module string of a require("x") or import("x") call. It returns null for any
     * other callee, a missing argument, or an argument that is not a string literal.
     */
    private fun SyntaxNode.requireTarget(tree: ParseResult): String? {
        val function = findChildByField("function") ?: return null
        val isDynamicImport = function.kind == "import"
        val isRequire = function.kind == "identifier" && nodeText(tree, function) == "require"
        if (!isDynamicImport && !isRequire)
            return null
        val arguments = findChildByField("arguments") ?: return null
        val literal = arguments.firstNamedChild() ?: return null
        if (literal.kind != "string" && literal.kind != "template_string")
            return null

        // Any child other than a string_fragment, such as a template substitution, makes the whole
        // result null, so require(`./${x}`) is not reported.
        return literal.children
            .takeIf { children -> children.none { it.kind != "string_fragment" } }
            ?.joinToString(separator = "") { child -> nodeText(tree, child) }
    }

    /**
     * Attribute names and values are lowercased, and if an attribute name repeats, associate keeps
     * the last value.
     */
    private fun scriptImports(tree: ParseResult, script: SyntaxNode): List<String> {
        val startTag = script.findChildByKind("start_tag")
        val attributes =
            startTag
                ?.children
                .orEmpty()
                .filter { it.kind == "attribute" }
                .associate { attr ->
                    val key =
                        attr
                            .findChildByKind("attribute_name")
                            ?.let { nodeText(tree, it) }
                            .orEmpty()
                            .lowercase()
                    // The value is taken from inside the quotes when it is quoted and read
                    // directly otherwise.
                    val value =
                        attr
                            .findChildByKind("quoted_attribute_value")
                            ?.findChildByKind("attribute_value")
                            ?: attr.findChildByKind("attribute_value")
                    val content = value?.let { nodeText(tree, it) }.orEmpty()
                    key to content.lowercase()
                }
        val type = attributes["type"].orEmpty()
        val body = script.findChildByKind("raw_text")?.let { nodeText(tree, it) }.orEmpty()

        // A type such as "text/javascript" or "module" is accepted and an empty type counts as
        // JavaScript, but a type like "text/template" or an empty body yields nothing.
        if (body.isBlank() || (type.isNotBlank() && !type.contains("javascript") && !type.contains("module")))
            return emptyList()

        val language =
            when (attributes["lang"].orEmpty()) {
                "ts", "tsx", "typescript" -> Language.TYPESCRIPT
                else -> Language.JAVASCRIPT
            }
        // The body is parsed on its own with the chosen grammar.
        return namesFromTree(language, SourceParser.parse(language.id, body))
    }
}
