/*
 * Turns call-like syntax nodes of many languages into ParsedCall records for one file's source.
 * The init block collects receiver aliases and instance names once. parseCall then picks a branch
 * by node kind to find the callee name node, the name and the scope text, and falls back to
 * resolveCallee and receiverOf for generic call shapes. After that it checks the name, reads the
 * argument text, infers constructor status, locates a position and fills in the receiver type. It
 * also decides whether the call goes through an instance, using the file-wide name sets.
 */
package app.parse

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedCall

/**
 * Extracts call sites: the callee name, its receiver and receiver type, and whether the call
 * is a constructor or an instance call.
 * Constructed per file with that file's [source].
 */
class CallParser(private val language: Language, private val source: ParseResult) {

    /** Receiver names mapped to their type names, and the names consulted by [isInstanceCall]. */
    private val aliases: Map<String, String>
    private val instanceNames: Set<String>

    /**
     * Aliases and instance names are collected once per file, when the parser is constructed.
     */
    init {
        // collectAliases returns a pair: the first part becomes the alias map and the second the
        // instance-name set. Both vals must be assigned here, because later code reads them on
        // every parseCall.
        val collected = TypeNameResolver(language, source).collectAliases()
        aliases = collected.first
        instanceNames = collected.second
    }

    /**
     * Returns null when no branch yields a name, when the name fails the identifier check, or when
     * a Julia call node is really a method definition. The branches are tried in order. The last
     * else handles every other kind through the "function" field or the first named child.
     */
    fun parseCall(node: SyntaxNode): ParsedCall? {
        val kind = node.kind
        var isConstructor = false
        var receiverExpr: SyntaxNode? = null
        var nameNode: SyntaxNode? = null
        // Every branch must either assign both name and scope or return, since Kotlin requires
        // definite assignment before the checks below.
        var name: String?
        var scope: String?

        if (kind == "method_invocation" || kind == "member_call_expression" || kind == "nullsafe_member_call_expression") {
            // scope is the raw receiver text, and receiverExpr is kept so that receiverTypeName
            // can inspect its node later.
            receiverExpr = node.findChildByField("object"); nameNode = node.findChildByField("name")
            name = nameNode?.let { source.textOf(it) }; scope = receiverExpr?.let { source.textOf(it) }
        } else if (kind == "scoped_call_expression") {
            // No receiverExpr is set here, so the receiver type can only come from the alias
            // lookup by scope text.
            nameNode = node.findChildByField("name"); name = nameNode?.let { source.textOf(it) }
            scope = node.findChildByField("scope")?.let { source.textOf(it) }
        } else if (kind == "object_creation_expression" || kind == "new_expression") {
            isConstructor = true
            // The type node is looked up in order: the "type" field, then "constructor", then the
            // first child of a name-like kind.
            val typeNode = node.findChildByField("type") ?: node.findChildByField("constructor") ?: node.findChildByKind("name", "qualified_name", "identifier", "type_identifier")
            // For a qualified type node, nameNode stays null while name becomes the last segment,
            // so the position later comes from SourcePositions.locate.
            nameNode = typeNode?.takeIf { it.kind in IdentifierPatterns.identifierKinds }
            name = typeNode?.let { lastSegmentOf(it) }; scope = null
        } else if (kind == "instance_expression") {
            // Takes the first type_identifier found among the descendants, so an outer type wins
            // over nested ones.
            isConstructor = true; nameNode = node.descendants().firstOrNull { it.kind == "type_identifier" }
            name = nameNode?.let { source.textOf(it) }; scope = null
        } else if (kind == "function_call") {
            val names = node.findChildByField("name"); receiverExpr = names?.findChildByField("table")
            // Prefers the "field" child, then "method", and finally the whole "name" node when it
            // has neither.
            nameNode = names?.findChildByField("field") ?: names?.findChildByField("method") ?: names
            name = nameNode?.let { source.textOf(it) }; scope = receiverExpr?.let { source.textOf(it) }
        } else if (kind == "call_expression" && language == Language.JULIA &&
            (node.parent?.kind == "signature" ||
                node.parent?.kind == "where_expression" ||
                (node.parent?.kind == "assignment" && node.parent?.firstNamedChild() == node))
        ) {
            // Method definition, not a call: `foo(x) = ...` (signature), `foo(x) where T` (where_expression),
            // or the left-hand side of `foo(x) = ...` (assignment with call as first child).
            return null
        } else if (kind == "command") {
            nameNode = node.findChildByField("name")
            name = nameNode?.let { source.textOf(it) }; scope = null
        } else if (kind == "word") {
            // A word only counts inside prerequisites; elsewhere name stays null and the call is
            // dropped at the null check below.
            nameNode = if (node.parent?.kind == "prerequisites") node else null
            name = nameNode?.let { source.textOf(it) }; scope = null
        } else if (kind == "message_expression") {
            receiverExpr = node.findChildByField("receiver")
            nameNode = node.findChildByField("method")
                ?: node.children.firstOrNull { it.kind == "identifier" && it != receiverExpr }
            name = nameNode?.let { source.textOf(it) }; scope = receiverExpr?.let { source.textOf(it) }
        } else if (kind == "struct_expression") {
            isConstructor = true; val nameNodeRef = node.findChildByField("name")
            nameNode = nameNodeRef?.takeIf { it.kind in IdentifierPatterns.identifierKinds }
            // A `Self` struct literal yields a null name, so the whole call is discarded.
            name = nameNodeRef?.let { lastSegmentOf(it) }?.takeIf { it != "Self" }; scope = null
        } else if (kind == "composite_literal") {
            isConstructor = true; val typeNode = node.findChildByField("type")
            val structNameNode = typeNode?.takeIf { it.kind in setOf("type_identifier", "qualified_type") }
            // For a qualified_type, the node kept for positioning is its "name" child, while name
            // is the last segment of the full type.
            nameNode = if (structNameNode?.kind == "qualified_type") structNameNode?.findChildByField("name") else structNameNode
            name = structNameNode?.let { lastSegmentOf(it) }; scope = null
        } else if (kind == "function_call_expression") {
            // A function_call_expression without a "function" child is not a call at all.
            val calleeNode = resolveCallee(node.findChildByField("function") ?: return null)
            nameNode = calleeNode.node; name = calleeNode.name; scope = calleeNode.receiver
        } else if (kind == "call" && language == Language.RUBY) {
            val methodNode = node.findChildByField("method"); val methodText = methodNode?.let { source.textOf(it) }
            val receiverNode = node.findChildByField("receiver")
            // Only a constant or scope_resolution receiver makes `.new` a constructor; any other
            // receiver leaves it an ordinary method call named new.
            if (methodText == "new" && receiverNode != null && receiverNode.kind in scopeKinds) {
                // `Klass.new` / `App::Klass.new` is a constructor call.
                isConstructor = true; nameNode = receiverNode.takeIf { it.kind in IdentifierPatterns.identifierKinds }
                name = lastSegmentOf(receiverNode); scope = null
            } else { receiverExpr = receiverNode; nameNode = methodNode; name = methodText; scope = receiverExpr?.let { source.textOf(it) } }
        } else if (kind == "jsx_self_closing_element" || kind == "jsx_opening_element") {
            val nameChild = node.findChildByField("name")
            val nodeKind = nameChild?.kind
            if (nodeKind == "identifier") {
                nameNode = nameChild; val text = nameNode?.let { source.textOf(it) } ?: return null
                // Only PascalCase `<Foo>` names are components; lowercase `<foo>` is an intrinsic DOM element, skip it.
                name = text.takeIf { it.firstOrNull()?.isUpperCase() == true } ?: return null; scope = null
            } else if (nodeKind == "member_expression") {
                receiverExpr = nameChild?.findChildByField("object"); nameNode = nameChild?.findChildByField("property")
                name = nameNode?.let { source.textOf(it) }; scope = receiverExpr?.let { source.textOf(it) }
            } else { return null }
        } else {
            // Generic fallback: the callee is the "function" field or else the first named child.
            val calleeExpr = node.findChildByField("function") ?: node.firstNamedChild()
            // receiverOf returns null for non-member callees, so a bare `foo()` has no receiver
            // node.
            receiverExpr = calleeExpr?.let { receiverOf(it) }
            val calleeNode = calleeExpr?.let { resolveCallee(it) }
            nameNode = calleeNode?.node; name = calleeNode?.name; scope = calleeNode?.receiver
        }

        if (name == null) return null
        // In MAKE, names that fail identifierRegex may still pass refNameRegex.
        if (!(name.matches(IdentifierPatterns.identifierRegex) || (language == Language.MAKE && name.matches(IdentifierPatterns.refNameRegex)))) return null
        val argsNode = node.findChildByField("arguments")
            ?: node.findChildByKind("call_suffix", "value_arguments", "argument_list", "arguments")
        var arguments = argsNode?.let { source.textOf(it) }
        // Example: "( a,\n  b )" becomes "a, b". Missing arguments become "".
        arguments = arguments?.trim()?.removePrefix("(")?.removeSuffix(")")?.replace(whitespaceRegex, " ")?.trim() ?: ""
        // The receiver is the scope text run through cleanIdentifier; it is null whenever there is
        // no scope.
        var receiver = scope?.let { cleanIdentifier(it) }
        // In Kotlin, Swift and Python, an uppercase call with no receiver, such as `Foo(1)`,
        // counts as a constructor.
        if (!isConstructor && receiver == null && name.first().isUpperCase() && language in typeCaseLanguages) isConstructor = true
        // The name node's own position is used only when its text equals name exactly. A qualified
        // node whose name is its last segment falls through to locate.
        val nodePosition = if (nameNode != null && source.textOf(nameNode) == name) SourcePositions.positionOf(source, nameNode) else null
        val position = nodePosition ?: SourcePositions.locate(source, node, argsNode, name)
        // The receiver type comes from the receiver node's shape if possible, otherwise from the
        // alias map, except for `this`. Arguments are capped at 300 characters, a missing position
        // becomes 0,0, and constructors are never instance calls.
        return ParsedCall("", name, receiver, (receiverExpr?.let { receiverTypeName(it) } ?: receiver?.let { if (it == "this") null else aliases[it] }), arguments.take(300),
            node.startLine, isConstructor, language.family, position?.first ?: 0, position?.second ?: 0, !isConstructor && scope != null && isInstanceCall(node, receiverExpr, scope))
    }

    /**
     * Whether the call goes through an instance: the receiver's first part is an instance name, or the receiver
     * is an instance (or the enclosing function's instance parameter) and its second part is an instance name.
     */
    private fun isInstanceCall(node: SyntaxNode, receiverExpr: SyntaxNode?, receiver: String): Boolean {
        // Example: "this->repo" splits into ["this", "repo"]. Trailing ! and ? are stripped, and
        // empty parts such as those from a leading "::" are dropped.
        val parts = receiver.trim().split(".", "->", "::", "?.").map { it.trim().trimEnd('!', '?') }.filter { it.isNotEmpty() }; val first = parts.firstOrNull() ?: return false
        if (first in instanceNames) return true
        // Finds the nearest enclosing ancestor whose kind is one of the language's function kinds.
        val function = node.ancestors().firstOrNull { it.kind in language.functions }
        // Walks down the first-named-child chain from the receiver node and checks whether any
        // node on it has an instance kind. It also accepts a first part equal to the function's
        // instance parameter name.
        val receiverIsInstance = receiverExpr?.let { generateSequence(it) { n -> findNamedChild(n) } }?.any { it.kind in language.instances } == true
                || function?.let { language.instanceParameter(it, source) } == first
        // Once the receiver is an instance, the second part decides: for ["self", "repo"] the
        // result is true only if "repo" is an instance name.
        return if (receiverIsInstance) parts.getOrNull(1) in instanceNames else false
    }

    /**
     * Maps member-like callee kinds to their receiver child; every other kind yields null.
     */
    private fun receiverOf(node: SyntaxNode): SyntaxNode? = when (node.kind) {
        "member_access_expression", "attribute", "member_expression" -> node.findChildByField("object") ?: node.findChildByField("expression")
        "selector_expression" -> node.findChildByField("operand"); "field_expression" -> node.findChildByField("argument") ?: node.findChildByField("value")
        "navigation_expression" -> node.findChildByField("target") ?: node.firstNamedChild(); else -> null
    }

    /**
     * Infers a type name only when the receiver expression itself constructs a value: new
     * expressions, Ruby `X.new`, Rust `Path::new()`, struct literals, or uppercase calls.
     * Parentheses are unwrapped recursively, and any other shape yields null.
     */
    private fun receiverTypeName(node: SyntaxNode): String? {
        val kind = node.kind
        if (kind == "new_expression" || kind == "object_creation_expression") { val ctorNode = node.findChildByField("constructor") ?: node.findChildByField("type") ?: node.findChildByKind("name", "qualified_name"); return ctorNode?.let { lastSegmentOf(it) } }
        if (kind == "parenthesized_expression") { return node.firstNamedChild()?.let { receiverTypeName(it) } }
        if (kind == "call" && language == Language.RUBY) {
            // `User.new` resolves to the constant as the receiver's type.
            val methodNode = node.findChildByField("method"); val methodText = methodNode?.let { source.textOf(it) }
            val receiverNode = node.findChildByField("receiver") ?: return null
            return (receiverNode.takeIf { methodText == "new" && it.kind == "constant" })?.let { source.textOf(it) }
        }
        if (kind == "call_expression" && language == Language.RUST) {
            val calleeNode = node.findChildByField("function") ?: return null
            // Example: for `Config::new()` the path is Config, so the result is "Config". A scoped
            // call with any other final name gives null.
            return calleeNode.takeIf { it.kind == "scoped_identifier" && calleeNode.findChildByField("name")?.let { nameNode -> source.textOf(nameNode) } == "new" }?.findChildByField("path")?.let { lastSegmentOf(it) }
        }
        if (kind == "struct_expression") return node.findChildByField("name")?.let { lastSegmentOf(it) }
        if (kind != "call_expression" && kind != "call") return null
        val calleeNode = node.findChildByField("function") ?: node.firstNamedChild() ?: return null
        // In Kotlin, a receiver `Foo()` gives "Foo", while `foo()` or any language outside
        // typeCaseLanguages gives null.
        return calleeNode.takeIf { it.kind in IdentifierPatterns.identifierKinds }?.let { source.textOf(it) }?.takeIf { it.firstOrNull()?.isUpperCase() == true && language in typeCaseLanguages }
    }

    /**
     * Returns the callee name, the receiver text and the name node. Some kinds return directly,
     * others choose a (name field, receiver field) pair, and navigation_expression takes the
     * suffix path. Bare identifiers use the node itself.
     */
    private fun resolveCallee(node: SyntaxNode): CallTarget {
        var receiver: String? = null; var bareName = false; val fields = when (node.kind) {
            "member_access_expression", "nullsafe_member_access_expression" -> {
                val memberName = node.findChildByField("name"); val objectNode = node.findChildByField("object") ?: node.findChildByField("expression")
                return CallTarget(memberName?.let { source.textOf(it) }, objectNode?.let { source.textOf(it) }, memberName)
            }; "member_expression" -> "property" to "object"; "field_expression" -> {
                val fieldNode = node.findChildByField("field") ?: node.children.lastOrNull { it.kind == "identifier" && it.fieldName == null }
                val valueNode = node.findChildByField("argument") ?: node.findChildByField("value")
                return CallTarget(fieldNode?.let { source.textOf(it) }, valueNode?.let { source.textOf(it) }, fieldNode)
            }; "generic_function", "generic_type", "instantiation_expression", "template_function", "parenthesized_expression" -> {
                // Wrapper kinds recurse into their inner callee; with no child, the result is an
                // empty CallTarget.
                val nested = resolveCallee(node.findChildByField("function") ?: node.findChildByField("name") ?: node.firstNamedChild() ?: return CallTarget(null, null)); return CallTarget(nested.name, nested.receiver, nested.node)
            }; "scoped_identifier", "scope_resolution" -> { val memberNode = node.findChildByField("name"); val scopeNode = node.findChildByField("scope") ?: node.findChildByField("path"); return CallTarget(memberNode?.let { lastSegmentOf(it) }, scopeNode?.let { source.textOf(it) }, memberNode?.takeIf { it.kind in IdentifierPatterns.identifierKinds }) }; "selector_expression" -> "field" to "operand"; "namespace_operator" -> "rhs" to "lhs"; "attribute" -> "attribute" to "object"; "qualified_identifier" -> {
                val memberName = node.findChildByField("name")?.let(::lastSegmentOf); val qualifier = node.findChildByField("scope") ?: node.findChildByField("path"); return CallTarget(memberName, qualifier?.let { source.textOf(it) }, node.findChildByField("name")?.takeIf { it.kind in IdentifierPatterns.identifierKinds })
            }; "navigation_expression" -> null; else -> if (node.kind in IdentifierPatterns.identifierKinds) { bareName = true; null } else return CallTarget(IdentifierPatterns.identifierRegex.findAll(source.textOf(node)).lastOrNull()?.value, null)
        }
        var nameNode: SyntaxNode?; var name: String?
        if (bareName) { nameNode = node; name = source.textOf(nameNode) } else if (fields != null) { nameNode = node.findChildByField(fields.first); name = nameNode?.let { source.textOf(it) }; receiver = node.findChildByField(fields.second)?.let { source.textOf(it) } } else {
            // Uses the last identifier among the suffix's descendants as the member name, with the
            // target or the first named child as the receiver.
            val kotlinMember = (node.findChildByField("suffix") ?: node.findChildByKind("navigation_suffix"))?.descendants()?.lastOrNull { it.kind in IdentifierPatterns.identifierKinds }
            nameNode = kotlinMember; name = nameNode?.let { source.textOf(it) }
            receiver = (node.findChildByField("target") ?: node.firstNamedChild())?.let { source.textOf(it) }
        }
        return CallTarget(name, receiver, nameNode)
    }

    /**
     * node is null whenever the name did not come from one identifier node, and callers then
     * compute the position another way.
     */
    private class CallTarget(val name: String?, val receiver: String?, val node: SyntaxNode? = null)

    private fun lastSegmentOf(node: SyntaxNode): String? = IdentifierPatterns.lastSegmentOf(source, node)

    private companion object {
        val whitespaceRegex = "\\s+".toRegex()
        /**
         * These are the receiver kinds that turn a Ruby `.new` call into a constructor call.
         */
        val scopeKinds = setOf("constant", "scope_resolution")
        /**
         * In these languages, an uppercase bare call is treated as a constructor or yields a
         * receiver type name.
         */
        val typeCaseLanguages = setOf(Language.KOTLIN, Language.SWIFT, Language.PYTHON)

        /** First named child of [node], used to walk down from a receiver expression. */
        fun findNamedChild(node: SyntaxNode): SyntaxNode? = node.children.firstOrNull { it.isNamed }
    }
}
