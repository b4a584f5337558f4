package app.parse

/**
 * All of these map to "this"; the backslash only keeps "$this" from being read as a string
 * template.
 */
private val SELF_KEYWORDS = setOf("this", "self", "\$this", "super", "Self")

/**
 * Normalize a raw identifier-ish token to a single bare name, or null if it's not
 * a name at all (calls, indexing, anything not matching the identifier pattern).
 *  - `self`, `this`, `super` -> "this"
 *  - `obj.method`            -> "method"
 *  - `self::FIELD`           -> "FIELD"
 */
fun cleanIdentifier(raw: String): String? {
    val s = raw.trim()
    // Self keywords are checked before splitting, so only a bare keyword becomes "this"; "self.x"
    // still yields "x".
    if (s in SELF_KEYWORDS) return "this"
    // Anything that looks like a call/expression rather than a bare name -> not our target.
    if ('(' in s || '[' in s) return null
    // Only the part after the last separator is kept: "obj->prop" and "Cls::FIELD" give "prop" and
    // "FIELD".
    var name = s.split(".", "->", "::", "?.").last().trim()
    // strip leading sigils used by some grammars
    name = name.removePrefix("@").removePrefix("\$").removePrefix("&").removePrefix("*")
    // strip trailing `!` / `?` marks
    name = name.trimEnd('!', '?')
    // What is left after stripping must match identifierRegex in full, otherwise no name is returned.
    return if (name.matches(IdentifierPatterns.identifierRegex)) name else null
}

/**
 * Names declared by a definition node, found through its name, declarator,
 * pattern or left child.
 */
fun declaredNames(node: SyntaxNode, result: ParseResult): List<String> {
    // A parameter declaration may declare several names.
    if (node.kind == "parameter_declaration") {
        val names = node.findChildrenByField("name").mapNotNull { cleanIdentifier(result.textOf(it)) }
        // If no name child cleans to a valid identifier, the general lookup below is used instead.
        if (names.isNotEmpty()) return names
    }
    // The first child found in this order wins, so a name child takes priority over a declarator,
    // pattern or left side.
    val target: SyntaxNode = node.findChildByField("name")
        ?: node.findChildByField("declarator")
        ?: node.findChildByField("pattern")
        ?: node.findChildByField("left")
        ?: node.findChildByKind(
            "variable_declaration", "simple_identifier", "identifier",
            "property_element", "variable_name",
        )
        ?: return emptyList()

    // target could itself be a container (variable_declaration > declarator)
    return when (target.kind) {
        "pattern" -> {
            // A pattern yields at most one name: a bound_identifier child, else the first
            // declaration inside it.
            val bi = target.findChildByField("bound_identifier") ?: target.firstNamedChild()
            listOfNotNull(bi?.let { cleanIdentifier(result.textOf(it)) })
        }
        "variable_declaration" -> declaredNames(target, result)
        "directly_assignable_expression" -> listOfNotNull(cleanIdentifier(result.textOf(target)))
        "property_element" -> {
            val name = target.findChildByField("name")
            listOfNotNull(name?.let { cleanIdentifier(result.textOf(it)) })
        }
        "expression_list" -> target.children.mapNotNull { cleanIdentifier(result.textOf(it)) }
        "init_declarator", "reference_declarator", "pointer_declarator", "array_declarator" -> {
            // Declarators nest the identifier; take the first identifier descendant.
            val ident = target.descendants().firstOrNull { c -> c.kind == "identifier" || c.kind == "field_identifier" }
            listOfNotNull(ident?.let { result.textOf(it) })
        }
        else -> {
            // Prefer a nested `name` child, else the node itself.
            val nested = target.findChildByField("name") ?: target
            listOfNotNull(cleanIdentifier(result.textOf(nested)))
        }
    }
}
