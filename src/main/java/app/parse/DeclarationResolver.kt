package app.parse

import com.altatix.sourceparser.Language

/**
 * Language-aware resolution of a declaration's *name* and *kind*. Both answer questions
 * that have no universal answer: which child holds the name, whether a Python class is an
 * enum from its bases, whether a `type_definition` is a struct or an enum.
 */
internal class DeclarationResolver(
    private val language: Language,
    private val tree: ParseResult,
) {
    /**
     * Returns null for bodiless forward declarations, Go type specs that are not structs or
     * interfaces, nodes without a name child, and names rejected by the identifier check.
     */
    fun typeNameOf(node: SyntaxNode): String? {
        val raw = when {
            language == Language.RUST && node.kind == "impl_item" ->
                node.findChildByField("type")?.let { lastSegmentOf(it) }
            language == Language.GO -> {
                // Only a struct/interface_type is a type *declaration*; a type_spec over a
                // signature (`type Handler func(...)`) is not.
                val structType = node.findChildByField("type")?.takeIf { it.kind in structTypeNodes }
                structType?.let { node.findChildByField("name")?.let { typeName -> tree.textOf(typeName) } }
            }
            // Every node except a C-like `type_definition` goes through this inner ladder.
            language !in cLikeLanguages || node.kind != "type_definition" -> when {
                // A bodiless C/C++ specifier (`struct mutex;`) is a forward declaration with
                // no definition to graph — skip it rather than emit a phantom type.
                language in cLikeLanguages && node.kind in cTypeSpecifierNodes &&
                    node.findChildByField("body") == null -> null
                language == Language.KOTLIN ->
                    node.findChildByKind("type_identifier", "simple_identifier")
                        ?.let { tree.textOf(it) }
                language == Language.JULIA ->
                    (node.findChildByField("name")
                        ?: node.findChildByKind("type_head")
                            ?.descendants()?.firstOrNull { it.kind == "identifier" })
                        ?.let { tree.textOf(it) }
                language == Language.OBJC || language == Language.DART ->
                    (node.findChildByField("name")
                        ?: node.findChildByKind("identifier", "type_identifier"))
                        ?.let { lastSegmentOf(it) }
                else -> node.findChildByField("name")?.let { lastSegmentOf(it) }
            }
            else -> {
                // Only an enum that DEFINES a body yields a type. A forward declaration
                // `enum Color;` is `type_definition -> type: enum_specifier` with no body —
                // its `declarator` is a `type_identifier` equal to the bound name, which would
                // otherwise become a phantom enum node.
                val enumWithBody = node.findChildByField("type")
                    ?.takeIf { it.kind == "enum_specifier" && it.findChildByField("body") != null }
                // For `typedef enum { A } Color;` the declarator is the type_identifier `Color`,
                // which becomes the type name.
                val anonymousName =
                    enumWithBody?.let { node.findChildByField("declarator") }
                        ?.takeIf { it.kind == "type_identifier" }?.let { tree.textOf(it) }
                val explicitName = enumWithBody?.findChildByField("name")?.let { tree.textOf(it) }
                // An anonymous enum's type name is its declarator. A NAMED enum whose binding
                // equals that same name (`enum E E;`, legal C) has no anonymous name.
                anonymousName?.takeIf { it != explicitName }
            }
        }
        // Every branch funnels through this check, so callers only ever get a string matching
        // identifierRegex, never raw node text.
        return raw?.takeIf { it.matches(IdentifierPatterns.identifierRegex) }
    }

    /**
     * Never returns null. Anything unmatched falls back to "class".
     */
    fun kindOf(node: SyntaxNode): String {
        val type = node.kind
        val keywords = precedingKeywords(node)
        // Go folds struct/interface INTO `type_spec`; the sub-node is `interface_type`, not
        // `*interface*`, so without this a Go interface resolves to "class".
        val goTypeKind = if (language == Language.GO) node.findChildByField("type")?.kind else null
        // Python has no declaration keyword for enums or protocols — detect them from the
        // bases, like `class Color(Enum)`, where the generic ladder only finds "class".
        if (language == Language.PYTHON) kindFromBases(node)?.let { return it }
        // The first matching arm wins, so order decides the kind when a node kind or keyword set
        // would satisfy several arms.
        return when {
            // This must come before the `contains("interface")` test, or a `class_interface` node
            // would resolve to "interface".
            type == "class_interface" -> "class"
            type.contains("interface") || type.contains("protocol") || type.contains("trait") ||
                type == "abstract_definition" || "interface" in keywords ||
                goTypeKind == "interface_type" -> "interface"
            type.contains("namespace") -> "namespace"
            type == "module" || type == "module_definition" -> "module"
            type.contains("struct") || "struct" in keywords ||
                goTypeKind == "struct_type" -> "struct"
            // A C-like `type_definition` that reaches here without struct evidence is always
            // classed as "enum".
            type.contains("enum") || "enum" in keywords || type == "type_definition" -> "enum"
            type.contains("extension") || "extension" in keywords -> "extension"
            type.contains("object") || "object" in keywords -> "object"
            else -> "class"
        }
    }

    // Python enum bases, extended with every class found to be an enum, so a subclass of
    // such a class is an enum too.
    private val knownEnumBases = HashSet(pythonEnumBases)

    /**
     * Returns null when nothing in the bases decides the kind, leaving kindOf to use its generic
     * ladder.
     */
    private fun kindFromBases(node: SyntaxNode): String? {
        val bases = node.findChildByField("superclasses")?.children.orEmpty().mapNotNull { child ->
            when (child.kind) {
                "identifier" -> tree.textOf(child)
                // `enum.Enum` / `module.sub.Protocol` — the attribute's own leaf name.
                "attribute" -> child.findChildByField("attribute")?.let { tree.textOf(it) }
                // Generic bases: `class Shape[T](Protocol[T])` — the subscript's value.
                "subscript" -> child.findChildByField("value")?.let { value ->
                    if (value.kind == "attribute") value.findChildByField("attribute")?.let { tree.textOf(it) }
                    else tree.textOf(value)
                }
                else -> null
            }
        }
        // Protocol is tested first, so a class with both a Protocol base and an enum base becomes
        // "interface" and is not registered as an enum base.
        return when {
            "Protocol" in bases -> "interface"
            bases.any { it in knownEnumBases } -> {
                // This grows knownEnumBases across calls on the same resolver. A subclass of a
                // user enum is only seen as an enum if its base was resolved earlier by this
                // instance.
                typeNameOf(node)?.let { knownEnumBases += it }
                "enum"
            }
            else -> null
        }
    }

    private fun precedingKeywords(node: SyntaxNode): Set<String> {
        // Modifier words live in unnamed keyword leaves, which sit between the
        // declaration's start and its name; collect the words in that span.
        val nameNode = node.findChildByField("name")
            ?: node.findChildByKind("type_identifier", "simple_identifier", "identifier")
            ?: return emptySet()
        // Only children ending at or before the name's first byte can hold modifiers.
        val keywordSpan = node.children.filter { it.endByte <= nameNode.startByte }
        // Start scanning at the first unnamed child before the name, so that its keyword is
        // collected, or at the declaration's start when there is none.
        val scanStart = keywordSpan.firstOrNull { leaf -> !leaf.isNamed }?.startByte
            ?: node.startByte
        // A start at the name leaves no gap to scan.
        if (scanStart >= nameNode.startByte) return emptySet()
        val keywords = HashSet<String>()
        // Only the gaps BETWEEN named children count; the text of named subtrees is skipped.
        var cursor = scanStart
        for (child in keywordSpan.filter { it.isNamed && it.endByte > scanStart }) {
            if (child.startByte > cursor) keywords += splitWords(tree.textBetween(cursor, child.startByte))
            // maxOf keeps the cursor from moving backwards if named children overlap or arrive out
            // of order.
            cursor = maxOf(cursor, child.endByte)
        }
        if (nameNode.startByte > cursor) keywords += splitWords(tree.textBetween(cursor, nameNode.startByte))
        return keywords
    }

    /**
     * Splits on whitespace only. Punctuation stays attached, so a token such as `pub(crate)`
     * remains one word and will not match a bare keyword.
     */
    private fun splitWords(text: String): List<String> =
        text.split(' ', '\n', '\t', '\r').filter { it.isNotEmpty() }

    private fun lastSegmentOf(node: SyntaxNode): String? = IdentifierPatterns.lastSegmentOf(tree, node)

    private companion object {
        // A Go interface is as much a node as a struct — both hang the body on a sub-node.
        val structTypeNodes = setOf("struct_type", "interface_type")

        // C-family type specifiers; without a body they are forward declarations.
        val cTypeSpecifierNodes = setOf(
            "class_specifier", "struct_specifier", "union_specifier", "enum_specifier",
        )

        // Python standard-library enum base classes.
        val pythonEnumBases = setOf("Enum", "IntEnum", "StrEnum", "Flag", "IntFlag", "ReprEnum")

        // Languages whose `type_definition` is a C-style typedef (named by its declarator).
        val cLikeLanguages = setOf(Language.C, Language.CPP, Language.OBJC)
    }
}
