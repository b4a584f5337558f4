/*
 * Answers position-based questions about a source file from its syntax tree: the usage kind of
 * names at given places, the member and its qualifier at one place, the byte offsets of every
 * occurrence of a name, a Kotlin or Java package name, and the module path of an import at a
 * place. Each public function picks a `Language` from the path and parses with `SourceParser`,
 * returning an empty or null result when the language is unknown or parsing throws. A
 * `UsageClassifier` built over the parsed tree supplies the shared rules: comment and string
 * skipping, declared names, callees and write targets. Per-language helpers turn import syntax or
 * path literals into `/`-joined paths. The object keeps no mutable state; its sets are fixed
 * lookup tables.
 */
package app.parse

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.usage.MemberPlace
import com.altatix.sourceparser.usage.UsageKind
import com.altatix.sourceparser.usage.UsagePlace
import com.altatix.sourceparser.usage.UsageSite

/**
 * Reads names at source positions from the syntax tree around them: how each one is used,
 * the member it names and the import or package path it belongs to.
 */
object SourceUsageResolver {

    // Anonymous function node types; one counts as a function when its parent has a name.
    private val functionNodeTypes = setOf(
        "arrow_function",
        "function_expression",
        "function",
        "lambda",
        "lambda_literal",
        "closure_expression",
    )
    /**
     * Matched as substrings of node kinds, so the fragment "interpolat" covers every kind
     * containing it; `hasSkippedNode` uses these to keep names inside string interpolations.
     */
    private val interpolationNodeTypes = listOf("substitution", "interpolat", "string_template_expression", "template_expression")
    /**
     * Exact kinds that mark an import, checked alongside any kind whose name contains "import".
     */
    private val importNodeTypes = setOf("use_declaration", "using_directive", "preproc_include", "namespace_use_declaration")

    /**
     * The usage kind of each entry in [places], in the same order. REFERENCE where the source
     * can't be parsed or the place has no node.
     */
    fun classifyUsages(
        path: String,
        source: String,
        places: List<UsagePlace>,
    ): List<UsageSite> {
        // Returning early skips parsing when there is nothing to classify.
        if (places.isEmpty()) return emptyList()
        // Lines are split on '\n' only; a trailing '\r' is stripped later by `lineAt`.
        val lines = source.split('\n')
        // A language whose `code` flag is false is handled like an unknown one.
        val language = Language.fromPath(path) { source }?.takeIf { it.code }
        // A parser exception becomes null, so a broken file falls back to plain references rather
        // than failing the whole call.
        val tree = language?.let { runCatching { SourceParser.parse(it.id, source) }.getOrNull() }
        if (language == null || tree == null) {
            // The fallback keeps one result per place, in order, each with its line text and no
            // name.
            return places.map { UsageSite(UsageKind.REFERENCE, null, lineAt(lines, it.line)) }
        }

        // The index and classifier are built once and shared by every place in the list.
        val index = SourceIndex(source)
        val classifier = UsageClassifier(language, tree)
        return places.map { place ->
            val node = index.toOffset(place)?.let { tree.root.findInnermostAt(it) }
            val lineText = lineAt(lines, place.line)
            // Landing on the root means no narrower node covers the offset, so the place is a
            // plain reference.
            if (node == null || node == tree.root) return@map UsageSite(UsageKind.REFERENCE, null, lineText)
            val kind = classifier.usageKindOf(node)
            // The fourth argument carries the node's own text only for calls, constructions and
            // declarations; the fifth carries the start line of the call for calls and
            // constructions.
            UsageSite(
                kind,
                declaredName(language, tree, node),
                lineText,
                when (kind) {
                    // Example: for a call `foo(1)` with the place on `foo`, this passes "foo", the
                    // callee node's text, not the text of the whole call.
                    UsageKind.CALL, UsageKind.NEW, UsageKind.DECLARATION -> tree.textOf(node)
                    else -> null
                },
                when (kind) {
                    // The line of the nearest enclosing call node ties a callee to its call.
                    UsageKind.CALL, UsageKind.NEW -> node.ancestors().firstOrNull { isCallNode(language, it) }?.startLine
                    else -> null
                },
            )
        }
    }

    /**
     * Wraps one parse so the rules can read node text and compare kinds against the language's own
     * `calls`, `types` and `functions` sets.
     */
    private class UsageClassifier(
        private val language: Language,
        private val tree: ParseResult,
    ) {
        /**
         * The checks run in a fixed order and the first match wins: inside a comment or string
         * gives REFERENCE, any import ancestor gives IMPORT, a declared name gives DECLARATION,
         * then a callee gives CALL or NEW, then WRITE, TYPE and finally REFERENCE. So a name in a
         * commented-out call stays a REFERENCE, and a callee inside an import is an IMPORT.
         */
        fun usageKindOf(node: SyntaxNode): UsageKind {
            // The list starts with the node itself and ends at the root, so index 0 is the node.
            val nodes = generateSequence(node) { it.parent }.toList()
            return when {
                hasSkippedNode(nodes) -> UsageKind.REFERENCE
                nodes.any { it.isImport() } -> UsageKind.IMPORT
                isDeclaredName(node) -> UsageKind.DECLARATION
                else -> refinedKind(node, ancestry = nodes)
                    ?: if (isWriteTarget(node, ancestry = nodes)) {
                        UsageKind.WRITE
                    } else if (node.isTypeReference()) {
                        UsageKind.TYPE
                    } else {
                        UsageKind.REFERENCE
                    }
            }
        }

        /** True when the node sits in a comment or a string, unless an interpolation comes first. */
        fun hasSkippedNode(nodes: List<SyntaxNode>): Boolean {
            // Ancestors are visited innermost first, so whichever of an interpolation or a
            // string/comment is nearer decides: a name in `${x}` reaches the interpolation before
            // the enclosing string and is not skipped.
            for (n in nodes) {
                if (interpolationNodeTypes.any { n.kind.contains(it) }) return false
                // Any kind containing "string" counts, which covers string literals and their
                // content nodes.
                if (n.isComment() || n.kind.contains("string")) return true
            }
            // No comment, string or interpolation on the way to the root means the node is
            // ordinary code.
            return false
        }

        /**
         * Decides whether `node` is the name being declared rather than a use; the rules are tried
         * from the most specific declaration shape to the general ones.
         */
        fun isDeclaredName(node: SyntaxNode): Boolean {
            // The root has no parent and is never a declared name.
            val parent = node.parent ?: return false
            // A name directly under a call node is a callee or argument, not a declaration.
            if (language.calls.contains(parent.kind)) return false
            // For type and function declarations of the language, only the `name` field child or,
            // when there is none, the first identifier-like child is the declared name; other
            // children such as parameters fall to the later checks.
            if (language.types.contains(parent.kind) || language.functions.contains(parent.kind)) {
                // the declaration's `name` field, or its first identifier when it has none
                if (parent.findChildByField("name") == node) return true
                return parent.findChildByField("name") == null &&
                    parent.children.firstOrNull { it.kind.contains("identifier") } == node
            }
            // Parent kinds are matched by substring, so any kind containing "declaration",
            // "parameter" and so on qualifies when the node sits in its `name` field.
            if (node.fieldName == "name" && declarationTypeList.any { parent.kind.contains(it) }) return true
            // An enum entry declares its first identifier child.
            if (parent.kind == "enum_entry" &&
                parent.children.firstOrNull { it.kind.contains("identifier") } == node
            ) {
                return true
            }
            // A Swift binding (`let x = y`) holds its name in a pattern.
            if (node.fieldName == "bound_identifier") return true
            // Only the declared name counts: the first identifier or declaration child, held in no field.
            // A type or value in a field (`Foo foo`, `let x = y`) and an initializer after the name are uses.
            return parent.kind in variableDeclarationTypes && node.fieldName == null &&
                parent.children.firstOrNull { it.kind.contains("identifier") || it.kind.contains("declaration") } == node
        }

        /**
         * The nearest assignment-like ancestor is located by substring match on its kind; the node
         * itself is skipped so a node whose own kind matches is not its own assignment.
         */
        private fun isWriteTarget(node: SyntaxNode, ancestry: List<SyntaxNode>): Boolean {
            val i = ancestry.indexOfFirst { it != node && assignmentNodeTypes.any { a -> a in it.kind } }
            // No assignment ancestor was found (index -1); the only remaining write signal is a
            // parent whose kind contains "assignable".
            if (i < 1) return node.parent?.kind.orEmpty().contains("assignable")
            val assignment = ancestry[i]
            // `child` is the assignment's child on the path down to the node.
            val child = ancestry[i - 1]
            // The node must end where that child ends, so in `a.b = c` the name `b` is the target
            // while `a`, which ends earlier, is only read.
            if (child.endByte != node.endByte) return false
            // an update expression's operand is always the target
            if (assignment.kind.contains("update")) return true
            if (child.kind.contains("assignable")) return true
            // The `left` field marks the target; without field names, the first named child counts
            // when the assignment has more than one child, as in `x = y` where `x` comes first.
            return child.fieldName == "left" ||
                (child.fieldName == null && assignment.firstNamedChild() == child && assignment.children.size > 1)
        }

        /**
         * Returns CALL or NEW when the node is the callee of its nearest call ancestor, or null to
         * let the later checks decide.
         */
        private fun refinedKind(node: SyntaxNode, ancestry: List<SyntaxNode>): UsageKind? {
            val i = ancestry.indexOfFirst { it != node && isCallNode(language, it) }
            // No enclosing call means no callee.
            if (i < 1) return null
            val call = ancestry[i]
            val callChild = ancestry[i - 1]
            // A node reached through an argument list, a lambda or a body is an argument, not the
            // callee.
            if (callChild.isArgumentLike()) return null
            // Example: in `a.b()` the path passes through the member expression, which ends with
            // `b`, so `b` is the callee; `a` ends earlier and is not. A direct child in a receiver
            // field such as `object` is excluded too.
            val isCallee = if (callChild == node) {
                node.fieldName !in receiverFieldNames
            } else {
                callChild.endByte == node.endByte && callChild.fieldName !in receiverFieldNames
            }
            if (!isCallee) return null
            val text = tree.textOf(node)
            return when {
                // Call kinds containing "creation" or "new" mark constructions regardless of the
                // callee text.
                call.kind.contains("creation") || call.kind.contains("new") -> UsageKind.NEW
                // Kotlin, Python and Swift build objects with ordinary call syntax, so a type-like
                // callee name turns the call into NEW: `Foo()` gives NEW while `FOO()` and `foo()`
                // give CALL.
                language in plainCallConstructorLanguages && text.isTypeName() -> UsageKind.NEW
                else -> UsageKind.CALL
            }
        }

        /**
         * Argument-like children of a call are recognised by field name or by kind substring.
         */
        private fun SyntaxNode.isArgumentLike(): Boolean = fieldName in argumentFieldNames ||
            kind.contains("argument") || kind.contains("lambda") || kind == "call_suffix"

        /**
         * A node is a type use when its own kind contains "type", when its parent is one of the
         * listed type shapes, or when the parent kind ends in "_type" and is not a call kind of
         * the language.
         */
        private fun SyntaxNode.isTypeReference(): Boolean = kind.contains("type") || run {
            val parent = parent ?: return false
            parent.kind in typeNodeTypes || (parent.kind.endsWith("_type") && !language.calls.contains(parent.kind))
        }

        /**
         * Any kind containing "import" counts, plus the exact kinds in `importNodeTypes`.
         */
        private fun SyntaxNode.isImport(): Boolean = kind.contains("import") || kind in importNodeTypes

        private companion object {
            /**
             * Examples: "A" is true because a single uppercase letter passes, "Foo" is true,
             * "FOO_1" is false as it is made only of uppercase letters, digits and underscores,
             * and "foo" or "" is false.
             */
            fun String.isTypeName(): Boolean {
                val c = firstOrNull() ?: return false
                return c.isUpperCase() && (length == 1 || !all { it.isUpperCase() || it == '_' || it.isDigit() })
            }
        }
    }

    /**
     * Exact kinds that count as names besides any kind containing "identifier".
     */
    private val simpleNameNodeTypes = setOf("constant", "name", "simple_type", "type_name")
    /**
     * Parent kinds that hold a member access; `memberOwnerName` stops climbing at these and reads
     * the qualifier from the sibling before the member.
     */
    private val memberAccessNodeTypes = setOf(
        "navigation_expression",
        "field_access",
        "member_expression",
        "member_access_expression",
        "attribute",
        "selector_expression",
        "scoped_identifier",
        "qualified_identifier",
        "field_expression",
        "scope_resolution",
        "qualified_name",
        "identifier",
    )
    /**
     * Field names that mark a child as the member part of an access even when the holder's kind is
     * not listed above.
     */
    private val memberFieldNames = setOf("field", "property", "attribute", "member", "name", "suffix")
    /**
     * Used by every path and offset helper to decide which leaves are names.
     */
    private fun isNameNode(node: SyntaxNode): Boolean = node.kind.contains("identifier") || node.kind in simpleNameNodeTypes

    /**
     * The name at [place], the name that qualifies it and whether it is declared there;
     * null if there is no nameable reference.
     */
    fun memberAt(
        path: String,
        source: String,
        place: UsagePlace,
    ): MemberPlace? {
        // The same parse steps as `classifyUsages`, but any failure returns null instead of a
        // fallback result.
        val language = Language.fromPath(path) { source }?.takeIf { it.code } ?: return null
        val tree = runCatching { SourceParser.parse(language.id, source) }.getOrNull() ?: return null
        val offset = SourceIndex(source).toOffset(place) ?: return null
        val node = tree.root.findInnermostAt(offset) ?: return null
        // Only a name node can be a member; punctuation, keywords or the root give null.
        if (node == tree.root || !isNameNode(node)) return null
        val classifier = UsageClassifier(language, tree)
        // Names inside comments or strings, outside any interpolation, are not members.
        if (classifier.hasSkippedNode(generateSequence(node) { it.parent }.toList())) return null

        val name = tree.textOf(node).trim()
        // Names that are empty, longer than 120 chars or span lines are rejected.
        if (name.isEmpty() || name.length > 120 || name.contains('\n')) return null

        val isDecl = classifier.isDeclaredName(node)
        // For a declaration the owner is the nearest enclosing type; on a class's own name that
        // type is the class itself, so the equal name is dropped and the owner is null.
        val owner = if (isDecl) {
            // a declaration's owner is the type around it
            node.ancestors()
                .firstOrNull { it.kind in language.types }
                ?.let { nameOf(tree, it) }
                ?.takeIf { it != name }
        } else {
            // For a use the owner is the qualifier before a member access, such as the receiver
            // name in an access like `a.b`.
            memberOwnerName(tree, node)
        }
        return MemberPlace(name, owner, isDecl)
    }

    /**
     * The ids of leaf name nodes in [source] whose text is [needle], limited to [owner] when given;
     * declarations inside [range] are left out.
     */
    fun findOffsets(
        path: String,
        source: String,
        needle: String,
        owner: String?,
        range: IntRange?,
    ): List<Int> {
        // A plain substring test avoids parsing a file that cannot contain the name.
        if (needle.isEmpty() || needle !in source) return emptyList()
        val language = Language.fromPath(path) { source }?.takeIf { it.code } ?: return emptyList()
        val tree = runCatching { SourceParser.parse(language.id, source) }.getOrNull() ?: return emptyList()
        val classifier = UsageClassifier(language, tree)

        // A linked set keeps tree order and drops duplicate offsets.
        val offsets = linkedSetOf<Int>()
        // The offsets are the start bytes of matching leaves in the order the tree walk yields
        // them.
        for (node in tree.root.descendants()) {
            // Only childless name nodes whose exact text, untrimmed, equals the needle are
            // considered.
            if (node.children.isNotEmpty() || !isNameNode(node) || tree.textOf(node) != needle) continue
            if (classifier.hasSkippedNode(generateSequence(node) { it.parent }.toList())) continue
            // inside the range, a declaring occurrence is left out
            val keep = range == null || node.startByte !in range || !classifier.isDeclaredName(node)
            // With an owner given, a node is kept when its owner matches or when no owner can be
            // found at all; only a different owner excludes it.
            if (keep && (owner == null || memberOwnerName(tree, node)?.let { it == owner } != false)) offsets.add(node.startByte)
        }
        return offsets.toList()
    }

    /** The name [memberAt] finds at [place], or null. */
    fun memberNameAt(
        path: String,
        source: String,
        place: UsagePlace,
    ): String? = memberAt(path, source, place)?.name

    /** The package declared by a Kotlin or Java file, dot-joined, or null. */
    fun packageName(
        path: String,
        source: String,
    ): String? {
        // Only Kotlin and Java files are read; any other language gives null.
        val language = Language.fromPath(path) { source }?.takeIf { it == Language.KOTLIN || it == Language.JAVA } ?: return null
        val tree = runCatching { SourceParser.parse(language.id, source) }.getOrNull() ?: return null
        // Only direct children of the root are searched, so the package node must be top level.
        val packageNode = tree.root.children.firstOrNull { it.kind in packageNodeTypes } ?: return null
        // The name leaves are joined with dots, so a declaration `package a.b.c` gives "a.b.c"; a
        // node with no name leaves gives null.
        val parts = packageNode.descendants().filter { it.children.isEmpty() && isNameNode(it) }
            .map { tree.textOf(it).trim() }
            .filter { it.isNotEmpty() }
            .toList()
        return parts.takeIf { it.isNotEmpty() }?.joinToString(".")
    }

    /**
     * The module path of the import or package name at [place], as `/`-joined segments up to the one
     * at [place], or null when there is none.
     */
    fun importPathAt(
        path: String,
        source: String,
        place: UsagePlace,
    ): String? {
        // Comments are ruled out here for every language; the per-language helpers add their own
        // string and position checks.
        val language = Language.fromPath(path) { source }?.takeIf { it.code } ?: return null
        val tree = runCatching { SourceParser.parse(language.id, source) }.getOrNull() ?: return null
        val offset = SourceIndex(source).toOffset(place) ?: return null
        val node = tree.root.findInnermostAt(offset) ?: return null
        if (node == tree.root) return null
        val ancestors = generateSequence(node) { it.parent }.toList()
        if (ancestors.any { it.isComment() }) return null

        // Each language reads its own import syntax; languages not listed have no import path.
        return when (language) {
            Language.JAVA, Language.KOTLIN -> javaImportPath(language, tree, node, ancestors)
            Language.SCALA -> scalaImportPath(language, tree, node, ancestors)
            Language.GO -> goImportPath(tree, node, ancestors, offset)
            Language.RUST -> rustModulePath(language, tree, node, ancestors)
            Language.PYTHON -> pythonModulePath(language, tree, node, ancestors)
            Language.TYPESCRIPT, Language.TSX, Language.JAVASCRIPT -> jsModulePath(tree, ancestors, offset)
            Language.CSHARP -> csharpNamespacePath(language, tree, node, ancestors)
            Language.PHP -> phpNamespacePath(language, tree, node, ancestors)
            Language.SWIFT -> swiftModulePath(language, tree, node, ancestors)
            Language.RUBY -> rubyRequirePath(tree, ancestors, offset)
            Language.C, Language.CPP, Language.OBJC -> cImportPath(tree, node, ancestors, offset)
            Language.DART -> dartImportPath(tree, ancestors, offset)
            Language.ELIXIR -> elixirAliasPath(tree, ancestors, offset)
            Language.ZIG -> zigImportPath(tree, ancestors, offset)
            else -> null
        }
    }

    /**
     * Produces the path for a Kotlin or Java import or package name: in `import a.b.c`, a place on
     * `b` gives "a/b".
     */
    private fun javaImportPath(language: Language, tree: ParseResult, node: SyntaxNode,
                               ancestors: List<SyntaxNode>): String? {
        if (!isNameNode(node) || UsageClassifier(language, tree).hasSkippedNode(ancestors)) return null
        // `import a.b as c`: a segment left of the alias is a module, not the bound name
        if (ancestors.any { it.kind == "import_alias" }) return null
        // The nearest package or import declaration above the node decides which rules apply.
        val declaration = ancestors.firstOrNull { it.kind in packageNodeTypes || it.kind in importDeclarationTypes } ?: return null
        val isImport = declaration.kind in importDeclarationTypes
        // Within an import only the child holding the node is used, so alias names are not counted
        // as path segments.
        val root = if (isImport) {
            declaration.children.firstOrNull { it.kind != "import_alias" && node in it.descendants() } ?: declaration
        } else {
            declaration
        }
        val leaves = root.descendants().filter { it.children.isEmpty() && isNameNode(it) }.toList()
        // A node outside the name leaves, such as a `*` or a keyword, gives null.
        val index = leaves.indexOf(node).takeIf { it >= 0 } ?: return null
        // The uppercase check applies only to an import's last segment; a package declaration's
        // last segment is always returned.
        if (isImport && index == leaves.lastIndex) {
            // an uppercase last segment of an import names a class, not a package
            if (tree.textOf(node).firstOrNull()?.isUpperCase() == true) return null
        }
        // The path is the segments up to and including the node, so a place on the last segment of
        // `import a.b.c` gives "a/b/c".
        return leaves.subList(0, index + 1).map { tree.textOf(it).trim() }
            .filter { it.isNotEmpty() }
            .joinToString("/")
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Works like the Java path for Scala, with package clauses and import selectors handled
     * separately.
     */
    private fun scalaImportPath(language: Language, tree: ParseResult, node: SyntaxNode,
                                ancestors: List<SyntaxNode>): String? {
        if (!isNameNode(node) || UsageClassifier(language, tree).hasSkippedNode(ancestors)) return null
        // a package declaration's dotted name is a namespace path, not a class import
        val packageClause = ancestors.firstOrNull { it.kind == "package_clause" && it.findChildByField("body") !in ancestors }
        if (packageClause != null) {
            val name = packageClause.findChildByField("name")
                ?: packageClause.findChildByKind("package_identifier") ?: return null
            if (name !in ancestors) return null
            // Example: `package a.b` with the place on `b` gives "a/b".
            return nameChainUpTo(tree, name, node)
        }
        val importDecl = ancestors.firstOrNull { it.kind == "import_declaration" } ?: return null
        // selected and renamed imports are not resolved
        if (ancestors.any { it.kind in setOf("namespace_selectors", "as_renamed_identifier") }) return null
        // Leaves inside selector braces are left out, so only the prefix before the selectors
        // forms the path.
        val leaves = importDecl.descendants().filter { it.children.isEmpty() && isNameNode(it) && it.ancestors().none { a -> a.kind == "namespace_selectors" } }.toList()
        val index = leaves.indexOf(node).takeIf { it >= 0 } ?: return null
        // An import ending in selectors or a wildcard names a package, so its last segment is kept
        // even when uppercase.
        if (importDecl.descendants().none { it.kind == "namespace_selectors" || it.kind == "namespace_wildcard" } && index == leaves.lastIndex) {
            // without selectors or a wildcard, an uppercase last segment names a class
            if (tree.textOf(node).firstOrNull()?.isUpperCase() == true) return null
        }
        return leaves.subList(0, index + 1).map { tree.textOf(it).trim() }
            .filter { it.isNotEmpty() }
            .joinToString("/")
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Returns the part of a Go import path string up to the segment at the offset.
     */
    private fun goImportPath(tree: ParseResult, node: SyntaxNode, ancestors: List<SyntaxNode>, offset: Int): String? {
        // a file's own package name is its own scope, not an edge into another package's directory
        if (ancestors.any { it.kind == "package_clause" } && node.kind == "package_identifier") return "."
        val importSpec = ancestors.firstOrNull { it.kind == "import_spec" } ?: return null
        val path = importSpec.findChildByField("path") ?: return null
        // Only a place inside the import path literal resolves; a place on an import alias does
        // not.
        if (offset !in path.startByte until path.endByte) return null
        // Example: in `import "net/http"`, a place on `http` gives "net/http" and one on `net`
        // gives "net".
        return literalPathAt(tree, path, offset)
    }

    /**
     * Builds a Rust module path from a `mod` item or a `use` declaration, with `self`, `crate` and
     * `super` prefixes turned into relative or crate-rooted forms.
     */
    private fun rustModulePath(language: Language, tree: ParseResult, node: SyntaxNode, ancestors: List<SyntaxNode>): String? {
        if (UsageClassifier(language, tree).hasSkippedNode(ancestors)) return null
        ancestors.firstOrNull { it.kind == "mod_item" }?.let { mod ->
            // `mod name;` declares a sibling file; `mod name { ... }` is inline
            if (mod.findChildByField("body") == null && mod.findChildByField("name") == node && isNameNode(node)) {
                // Example: `mod util;` with the place on `util` gives "./util".
                return tree.textOf(node).trim().takeIf { it.isNotEmpty() }?.let { "./$it" }
            }
        }
        val useDecl = ancestors.firstOrNull { it.kind == "use_declaration" } ?: return null
        // Only identifiers and the `crate`, `self` and `super` keywords can be path segments.
        if (node.kind != "identifier" && node.kind !in rustPathKeywords) return null
        val between = ancestors.takeWhile { it != useDecl }
        // Any ancestor in an `alias` field means the node is a local rename and has no module
        // path.
        if (between.any { it.fieldName == "alias" }) return null
        // True when no node on the way up sits in the `path` field of a scoped use node, so the
        // node is a final item rather than a leading path segment.
        val notUsePath = between.none { it.fieldName == "path" && it.parent?.kind in rustUseNodeTypes }
        val text = tree.textOf(node).trim()
        if (text.isEmpty()) return null
        // outside a use path, an uppercase name is a type, not a module
        if (notUsePath && text.first().isUpperCase()) return null
        // walk up to the use declaration, prepending the segments of each enclosing path
        val chain = mutableListOf(text)
        // `child` and `parent` walk upward together so each step knows which field of the parent
        // it came from.
        var child = node
        var parent = node.parent
        while (parent != null && parent != useDecl) {
            // A node in a scoped identifier's `name` field, or a use list in a scoped use list's
            // `list` field, is qualified by the parent's `path`, whose segments go in front.
            val qualified = (parent.kind == "scoped_identifier" && child.fieldName == "name") ||
                (parent.kind == "scoped_use_list" && child.fieldName == "list")
            // Example: `use crate::a::b;` on `b` starts with ["b"], meets a scoped identifier
            // whose path holds `crate` and `a`, and ends with ["crate", "a", "b"].
            if (qualified) parent.findChildByField("path")?.let { chain.addAll(0, rustPathSegments(tree, it)) }
            child = parent
            parent = parent.parent
        }
        // a trailing `self` names the module itself
        if (chain.size > 1 && chain.last() == "self") chain.removeAt(chain.lastIndex)
        return when {
            chain.isEmpty() -> null
            // A lone `self` gives "." and `self::x` gives "./x".
            chain.first() == "self" -> if (chain.size == 1) "." else "./" + chain.drop(1).joinToString("/")
            // Example: ["crate", "a", "b"] gives "crate:a/b".
            chain.first() == "crate" -> "crate:" + chain.drop(1).joinToString("/")
            chain.first() == "super" -> {
                // Each leading `super` becomes one "..": `super::super::x` gives "../../x" and a
                // bare `super` gives "..".
                val count = chain.takeWhile { it == "super" }.size
                val rest = chain.drop(count)
                List(count) { ".." }.joinToString("/").let { if (rest.isEmpty()) it else it + "/" + rest.joinToString("/") }
            }
            else -> chain.joinToString("/")
        }
    }

    // the `identifier`, `crate`, `self` and `super` leaves of a path
    private fun rustPathSegments(tree: ParseResult, node: SyntaxNode): List<String> = node.descendants().filter { it.children.isEmpty() && (it.kind == "identifier" || it.kind in rustPathKeywords) }.map { tree.textOf(it).trim() }.filter { it.isNotEmpty() }.toList()

    /**
     * Turns Python imports into paths: dotted modules map to `/`-joined segments and relative
     * imports to `.` and `..` prefixes.
     */
    private fun pythonModulePath(language: Language, tree: ParseResult, node: SyntaxNode, ancestors: List<SyntaxNode>): String? {
        if (UsageClassifier(language, tree).hasSkippedNode(ancestors)) return null
        ancestors.firstOrNull { it.kind == "import_from_statement" }?.let { from ->
            val module = from.findChildByField("module_name") ?: return null
            // The place must be in the module part; names imported by `from ... import` have no
            // module path here.
            if (module !in ancestors) return null
            return when (module.kind) {
                // `from a.b import c` -> a/b
                "dotted_name" -> if (isNameNode(node)) nameChainUpTo(tree, module, node) else null
                // `from ..a import b`: one dot is the current package, each further dot one level up
                "relative_import" -> {
                    // Example: `from ..a import b` has two dots, so the base is "..", and a place
                    // on `a` gives "../a"; `from . import x` has one dot and gives ".".
                    val dots = module.findChildByKind("import_prefix")?.let { prefix -> tree.textOf(prefix).count { it == '.' } } ?: 0
                    val base = if (dots <= 1) "." else List(dots - 1) { ".." }.joinToString("/")
                    val tail = module.findChildByKind("dotted_name")
                    if (tail != null && tail in ancestors && isNameNode(node)) {
                        val chain = nameChainUpTo(tree, tail, node) ?: return null
                        return "$base/$chain"
                    }
                    // A place on the dots themselves gives just the base; with no dots there is
                    // nothing to return.
                    if (dots > 0) base else null
                }
                else -> null
            }
        }
        // in `import a.b as c` the alias is a local name, not a module
        val importStmt = ancestors.firstOrNull { it.kind == "import_statement" } ?: return null
        if (!isNameNode(node)) return null
        // Only nodes between the node and the import statement are checked, so the alias test does
        // not reach beyond the statement.
        if (ancestors.takeWhile { it != importStmt }.any { it.fieldName == "alias" }) return null
        // Example: `import a.b` with the place on `b` gives "a/b".
        val dotted = ancestors.firstOrNull { it.kind == "dotted_name" } ?: return null
        return nameChainUpTo(tree, dotted, node)
    }

    /**
     * Handles `import` statements and re-exports with a `from` source, then `require(...)` and
     * `import(...)` calls, reading the path from the first string argument.
     */
    private fun jsModulePath(tree: ParseResult, ancestors: List<SyntaxNode>, offset: Int): String? {
        ancestors.firstOrNull { it.kind == "import_statement" || (it.kind == "export_statement" && it.findChildByField("source") != null) }?.let { decl ->
            val source = decl.findChildByField("source") ?: return null
            // The scoped rules keep `@scope/name` packages together: `'@scope/pkg/sub'` on
            // `@scope` gives "@scope/pkg".
            return if (offset in source.startByte until source.endByte) literalPathAt(tree, source, offset, scoped = true) else null
        }
        val call = ancestors.firstOrNull { it.kind == "call_expression" } ?: return null
        val callee = call.findChildByField("function")?.let { tree.textOf(it).trim() }
        // Only callees whose whole text is `require` or `import` count, so a qualified callee does
        // not match.
        if (callee != "require" && callee != "import") return null
        val args = call.findChildByField("arguments") ?: return null
        val string = args.children.firstOrNull { it.kind == "string" } ?: return null
        return if (offset in string.startByte until string.endByte) literalPathAt(tree, string, offset, scoped = true) else null
    }

    /**
     * Reads C# namespace declarations and `using` directives as `/`-joined namespace paths.
     */
    private fun csharpNamespacePath(language: Language, tree: ParseResult, node: SyntaxNode, ancestors: List<SyntaxNode>): String? {
        if (!isNameNode(node) || UsageClassifier(language, tree).hasSkippedNode(ancestors)) return null
        // a declaration's dotted name is a namespace path, not a using edge
        val namespaceDecl = ancestors.firstOrNull { it.kind == "namespace_declaration" || it.kind == "file_scoped_namespace_declaration" }
        // A declaration counts only when the node is in its header, not in its body.
        if (namespaceDecl != null && namespaceDecl.findChildByField("body") !in ancestors) {
            val name = namespaceDecl.findChildByField("name") ?: return null
            if (name !in ancestors) return null
            return nameChainUpTo(tree, name, node)
        }
        // an aliased using is not resolved
        val usingDirective = ancestors.firstOrNull { it.kind == "using_directive" } ?: return null
        // A `name_equals` ancestor marks an aliased using (`using X = A.B;`), which is not
        // resolved.
        if (ancestors.takeWhile { it != usingDirective }.any { it.kind == "name_equals" }) return null
        // The first qualified name or identifier child, other than an alias held as `name`, is the
        // imported namespace.
        val target = usingDirective.children.firstOrNull { it.fieldName != "name" && (it.kind == "qualified_name" || it.kind == "identifier") } ?: return null
        if (target !in ancestors) return null
        return nameChainUpTo(tree, target, node)
    }

    /**
     * Reads PHP `namespace` definitions and `use` clauses as `/`-joined paths.
     */
    private fun phpNamespacePath(language: Language, tree: ParseResult, node: SyntaxNode, ancestors: List<SyntaxNode>): String? {
        if (!isNameNode(node) || UsageClassifier(language, tree).hasSkippedNode(ancestors)) return null
        // `namespace A\B {}` declares a namespace
        ancestors.firstOrNull { it.kind == "namespace_definition" && it.findChildByField("body") !in ancestors }?.let { def ->
            val name = def.findChildByField("name") ?: return null
            if (name !in ancestors) return null
            return nameChainUpTo(tree, name, node)
        }
        val useClause = ancestors.firstOrNull { it.kind == "namespace_use_clause" } ?: return null
        // an aliased use is not resolved
        if (ancestors.takeWhile { it != useClause }.any { it.fieldName == "alias" }) return null
        // Alias leaves are excluded so only the imported name's segments are counted.
        val leaves = useClause.descendants().filter { it.children.isEmpty() && isNameNode(it) && it.fieldName != "alias" }.toList()
        val index = leaves.indexOf(node).takeIf { it >= 0 } ?: return null
        // An uppercase last segment of a use clause names a class and gives null: `use
        // App\Models\User` on `Models` gives "App/Models", on `User` null.
        if (index == leaves.lastIndex && tree.textOf(node).firstOrNull()?.isUpperCase() == true) return null
        return leaves.subList(0, index + 1).map { tree.textOf(it).trim() }.filter { it.isNotEmpty() }.joinToString("/").takeIf { it.isNotEmpty() }
    }

    /**
     * Reads a Swift `import` as a `/`-joined path of its identifier's segments.
     */
    private fun swiftModulePath(language: Language, tree: ParseResult, node: SyntaxNode, ancestors: List<SyntaxNode>): String? {
        if (!isNameNode(node) || UsageClassifier(language, tree).hasSkippedNode(ancestors)) return null
        val importDecl = ancestors.firstOrNull { it.kind == "import_declaration" } ?: return null
        val identifier = importDecl.findChildByKind("identifier") ?: return null
        if (identifier !in ancestors) return null
        val leaves = identifier.descendants().filter { it.children.isEmpty() && isNameNode(it) }.toList()
        val index = leaves.indexOf(node).takeIf { it >= 0 } ?: return null
        // A single-segment import such as `import Foundation` is kept even when uppercase; only a
        // later uppercase last segment is declined.
        if (index > 0 && index == leaves.lastIndex && tree.textOf(node).firstOrNull()?.isUpperCase() == true) return null
        return leaves.subList(0, index + 1).map { tree.textOf(it).trim() }.filter { it.isNotEmpty() }.joinToString("/").takeIf { it.isNotEmpty() }
    }

    /**
     * Reads the path string of a Ruby `require` or `require_relative` call.
     */
    private fun rubyRequirePath(tree: ParseResult, ancestors: List<SyntaxNode>, offset: Int): String? {
        val call = ancestors.firstOrNull { it.kind == "call" } ?: return null
        val callee = call.findChildByField("method")?.let { tree.textOf(it).trim() }
        if (callee != "require" && callee != "require_relative") return null
        val args = call.findChildByField("arguments") ?: return null
        val string = args.children.firstOrNull { it.kind == "string" } ?: return null
        if (offset !in string.startByte until string.endByte) return null
        val path = literalPathAt(tree, string, offset) ?: return null
        // `require_relative "x"` resolves against the requiring file's own directory
        return if (callee == "require_relative" && !path.startsWith(".")) "./$path" else path
    }

    private fun cImportPath(tree: ParseResult, node: SyntaxNode, ancestors: List<SyntaxNode>, offset: Int): String? {
        // Objective-C's `@import UIKit.UILabel` carries the dotted module as direct name leaves
        val module = ancestors.firstOrNull { it.kind == "module_import" }
        // Example: `@import UIKit.UILabel` on `UIKit` gives "UIKit".
        if (module != null && isNameNode(node)) return nameChainUpTo(tree, module, node)
        val include = ancestors.firstOrNull { it.kind == "preproc_include" } ?: return null
        val path = include.findChildByField("path") ?: return null
        if (offset !in path.startByte until path.endByte) return null
        // A last segment with a dot is a file name, so `#include "foo/bar.h"` on `bar.h` gives
        // null and on `foo` gives "./foo".
        val raw = literalPathAt(tree, path, offset, rejectDottedLast = true) ?: return null
        // a quoted include is relative to the including file
        return if (path.kind == "string_literal" && !raw.startsWith(".") && !raw.startsWith("/")) "./$raw" else raw
    }

    /**
     * Reads the URI string of a Dart import, export or library import.
     */
    private fun dartImportPath(tree: ParseResult, ancestors: List<SyntaxNode>, offset: Int): String? {
        val node = ancestors.firstOrNull {
            it.kind == "import_or_export" ||
                it.kind == "library_import" ||
                it.kind == "uri"
        } ?: return null
        // Only the string literal that contains the offset is used.
        val string = node.descendants().firstOrNull { it.kind == "string_literal" && offset in it.startByte until it.endByte } ?: return null
        val raw = literalPathAt(tree, string, offset, rejectDottedLast = true) ?: return null
        return when {
            // Example: `'package:foo/bar.dart'` on `foo` gives "package:foo", then "foo" with the
            // scheme stripped; on `bar.dart` the dotted last segment is declined.
            raw.startsWith("package:") -> raw.removePrefix("package:")
            raw.startsWith("dart:") -> raw.removePrefix("dart:")
            else -> raw
        }
    }

    private fun elixirAliasPath(tree: ParseResult, ancestors: List<SyntaxNode>, offset: Int): String? {
        // the module path under the offset in a `defmodule`, `alias`, `import`, `use` or `require` call
        val alias = ancestors.firstOrNull { it.kind == "alias" } ?: return null
        // The nearest call must be one of the module keywords in `elixirModuleKeywords`.
        val call = ancestors.firstOrNull { it.kind == "call" } ?: return null
        val callee = call.findChildByKind("identifier")?.let { tree.textOf(it).trim() } ?: return null
        if (callee !in elixirModuleKeywords) return null
        // The alias text is split on dots and the segment under the offset is found by byte
        // length, matching the byte-based offset.
        val dotted = tree.textOf(alias)
        val local = offset - alias.startByte
        if (local !in dotted.indices) return null
        val parts = dotted.split('.')
        // A single-segment alias has no enclosing module path.
        if (parts.size < 2) return null
        var begin = 0
        var index = -1
        for ((i, part) in parts.withIndex()) {
            val end = begin + part.toByteArray().size
            if (begin <= local && local < end) {
                index = i
                break
            }
            // The `+ 1` steps over the dot between segments.
            begin = end + 1
        }
        // The last segment is the module itself and gives null, so `alias MyApp.Accounts.User` on
        // `Accounts` gives "my_app/accounts" and on `User` null.
        if (index < 0 || index == parts.lastIndex) return null
        return parts.subList(0, index + 1).joinToString("/") { segment -> segment.toSnakeCase() }
    }

    // camelCase to Elixir snake_case without regexen: `FooBar` maps to `foo_bar`
    private fun String.toSnakeCase(): String = buildString(length + 4) {
        // An underscore goes before an uppercase letter that follows a lowercase one or starts a
        // new word: "HTTPServer" gives "http_server", since only the `S` has a lowercase letter
        // after it.
        this@toSnakeCase.forEachIndexed { i, c ->
            if (c.isUpperCase() && i > 0 && (this@toSnakeCase[i - 1].isLowerCase() || this@toSnakeCase.getOrNull(i + 1)?.isLowerCase() == true)) append('_')
            append(c.lowercaseChar())
        }
    }
    private fun zigImportPath(tree: ParseResult, ancestors: List<SyntaxNode>, offset: Int): String? {
        val builtin = ancestors.firstOrNull { it.kind == "builtin_function" } ?: return null
        if (builtin.findChildByKind("builtin_identifier")?.let { tree.textOf(it).trim() } != "@import") return null
        val args = builtin.findChildByKind("arguments") ?: return null
        val string = args.findChildByKind("string") ?: return null
        if (offset !in string.startByte until string.endByte) return null
        // a final segment with an extension names a file and is declined
        val raw = literalPathAt(tree, string, offset, rejectDottedLast = true) ?: return null
        // Only a multi-segment path gets "./": `@import("lib/util/x.zig")` on `util` gives
        // "./lib/util", while `@import("std")` gives "std".
        return if (raw.contains('/') && !raw.startsWith(".") && !raw.startsWith("/")) "./$raw" else raw
    }

    /**
     * Joins the name leaves under `top` up to and including `node` with `/`; null when `node` is
     * not one of those leaves.
     */
    private fun nameChainUpTo(tree: ParseResult, top: SyntaxNode, node: SyntaxNode): String? {
        val leaves = top.descendants().filter { it.children.isEmpty() && isNameNode(it) }.toList()
        val index = leaves.indexOf(node).takeIf { it >= 0 } ?: return null
        return leaves.subList(0, index + 1).map { tree.textOf(it).trim() }.filter { it.isNotEmpty() }.joinToString("/").takeIf { it.isNotEmpty() }
    }

    /**
     * The path in the string literal [node], as its `/`-segments up to the one [offset] lands in.
     * With [scoped], an `@scope/name` package keeps its scope and a leading `@` or `~` segment is
     * dropped. Returns null when the literal is empty, multi-line, or has no segment at the offset.
     */
    private fun literalPathAt(
        tree: ParseResult,
        node: SyntaxNode,
        offset: Int,
        scoped: Boolean = false,
        /** Declines a final segment that contains a `.`, which names a file. */
        rejectDottedLast: Boolean = false,
    ): String? {
        // The literal's text includes its delimiters, which are stripped when the first and last
        // chars form a known pair.
        val text = tree.textOf(node)
        if (text.length < 2) return null
        val quoted = (text.first() == '"' && text.last() == '"') || (text.first() == '\'' && text.last() == '\'') ||
            (text.first() == '`' && text.last() == '`') || (text.first() == '<' && text.last() == '>')
        // Unquoted text, such as a content node, is used whole.
        val open = if (quoted) 1 else 0
        val content = text.substring(open, text.length - open)
        if (content.isEmpty() || content.contains('\n')) return null
        // the offset counts bytes; turn it into a char index within the content
        val byte = offset - (node.startByte + open)
        val bytes = content.toByteArray()
        if (byte !in bytes.indices) return null
        // Decoding the leading bytes and taking their length turns the byte position into a char
        // index, so segment bounds can be counted in chars.
        val chars = String(bytes, 0, byte).length
        // Example: "net/http" splits into "net" (chars 0 to 3) and "http" (chars 4 to 8).
        val parts = content.split('/')
        var begin = 0
        var index = -1
        for ((i, part) in parts.withIndex()) {
            val end = begin + part.length
            // The `<=` puts a char index sitting on a slash in the segment before it.
            if (chars <= end) {
                index = i
                break
            }
            begin = end + 1
        }
        if (index < 0) return null
        // Example with `rejectDottedLast`: "a/b.h" on `b.h` gives null, while on `a` it gives "a".
        if (rejectDottedLast && index == parts.lastIndex && '.' in parts[index]) return null
        // an `@scope/name` package keeps its scope and name together
        val keep = if (scoped && index == 0 && parts.size >= 2 && parts[0].startsWith("@") && parts[0].length > 1 && parts[1].isNotEmpty()) 1 else index
        return when {
            // A bare `@` or `~` first segment is an alias root and is dropped: "~/a/b" on `b`
            // gives "a/b", and on the `~` itself gives null.
            scoped && (parts[0] == "@" || parts[0] == "~") -> if (keep == 0) null else parts.subList(1, keep + 1).filter { it.isNotEmpty() }.joinToString("/").takeIf { it.isNotEmpty() }
            else -> parts.subList(0, keep + 1).joinToString("/").takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Climbs through single-child wrappers from `node` until a member-access holder or a node with
     * siblings is reached, then reads the qualifier from the child before it.
     */
    private fun memberOwnerName(tree: ParseResult, node: SyntaxNode): String? {
        var leaf = node
        while (leaf.parent?.let { it.children.size == 1 && !memberAccessNodeTypes.contains(it.kind) } == true) leaf = leaf.parent!!
        val holder = leaf.parent ?: return null
        // The climbed node must sit in a member-access kind or in a member field, otherwise there
        // is no qualifier.
        if (!(holder.kind in memberAccessNodeTypes || leaf.fieldName in memberFieldNames)) return null
        // the owner is the last name in the sibling just before the member
        val index = holder.children.indexOf(leaf)
        // A member that is the holder's first child has nothing before it.
        if (index <= 0) return null
        val ownerLeaf = holder.children[index - 1].descendants()
            .lastOrNull { it.children.isEmpty() && isNameNode(it) }
            ?: return null
        // The same length and newline limits as the member name apply to the owner.
        return tree.textOf(ownerLeaf).trim().takeIf { it.isNotEmpty() && it.length <= 120 && !it.contains('\n') }
    }

    /**
     * A node is a call when its kind is in the language's `calls` set or in the shared list below.
     */
    private fun isCallNode(language: Language, node: SyntaxNode): Boolean = node.kind in language.calls || node.kind in callNodeTypes
    /**
     * Call kinds recognised for every language, added to each language's own `calls`.
     */
    private  val callNodeTypes = setOf(
        "call_expression",
        "call",
        "method_invocation",
        "new_expression",
        "object_creation_expression",
        "invocation_expression",
    )

    /**
     * Gives "Type.function" for the nearest enclosing type and function, for example "Worker.run"
     * inside method `run` of class `Worker`; a function named like its type is not repeated, and
     * with neither the result is null.
     */
    private fun declaredName(language: Language, tree: ParseResult, node: SyntaxNode): String? {
        val ancestors = node.ancestors().toList()
        val functionNode = ancestors
            .firstOrNull { it.kind in language.functions || (it.kind in functionNodeTypes && it.parent?.findChildByField("name") != null) }
        val function = functionNode?.let { nameOf(tree, it) }
        val type = ancestors.firstOrNull { it.kind in language.types }?.let { nameOf(tree, it) }
        return listOfNotNull(type, function.takeIf { it != type }).joinToString(".").takeIf { it.isNotEmpty() }
    }

    private fun nameOf(tree: ParseResult, node: SyntaxNode): String? {
        // These are tried in order: the `name` field, the first identifier in a `declarator` (so a
        // C function is not named by its return type or a parameter), the first identifier child
        // that is no parameter or body (`x => ...`, `() => y`), then the parent's `name`.
        val name = node.findChildByField("name")
            ?: node.findChildByField("declarator")?.descendants()?.firstOrNull { it.kind == "identifier" || it.kind == "field_identifier" }
            ?: node.children.firstOrNull { it.kind.contains("identifier") && it.fieldName != "parameter" && it.fieldName != "body" }
            ?: node.parent?.findChildByField("name")
            ?: return null
        // Names that are empty, longer than 120 chars or multi-line are dropped.
        return tree.textOf(name).trim().takeIf { it.isNotEmpty() && it.length <= 120 && !it.contains('\n') }
    }

    /**
     * `index` is 0-based; an index outside the file gives an empty string, and a trailing '\r'
     * from CRLF line ends is removed.
     */
    private fun lineAt(
        lines: List<String>,
        index: Int,
    ): String = lines.getOrNull(index)?.removeSuffix("\r").orEmpty()

    /**
     * Substrings of parent kinds whose `name` field child is a declared name.
     */
    private val declarationTypeList = listOf("declaration", "definition", "declarator", "parameter", "property_signature", "enum_entry")
    /**
     * Exact kinds whose first unfielded identifier or declaration child is the declared variable.
     */
    private val variableDeclarationTypes = setOf("variable_declaration", "property_declaration", "class_parameter", "pattern_binding")
    /**
     * Fields that hold a call's receiver or arguments; a node in one of these is not the callee.
     */
    private val receiverFieldNames = setOf("object", "receiver", "operand", "argument", "arguments")
    /**
     * Languages where constructors use ordinary call syntax, so a type-like callee means NEW.
     */
    private val plainCallConstructorLanguages = setOf(Language.KOTLIN, Language.PYTHON, Language.SWIFT)
    /**
     * Field names that mark a call's arguments or body.
     */
    private val argumentFieldNames = setOf("arguments", "args", "body", "argument")

    /**
     * Substrings of assignment-like kinds searched by `isWriteTarget`.
     */
    private val assignmentNodeTypes = listOf("assignment", "update_expression", "augmented", "compound_assignment")

    /**
     * Exact parent kinds that make a name a type use.
     */
    private val typeNodeTypes = setOf(
        "type", "user_type", "generic_type", "type_annotation", "nullable_type", "type_arguments", "type_argument",
        "type_projection", "scoped_type_identifier", "qualified_type", "union_type", "intersection_type",
        "array_type", "type_list", "super_interfaces", "superclass", "delegation_specifier",
        "extends_clause", "implements_clause",
        "type_constraint", "type_test",
        "constructor_invocation", "class_heritage", "base_list",
        "annotation", "marker_annotation",
    )

    /**
     * Package declaration kinds used by `packageName` and `javaImportPath`.
     */
    private val packageNodeTypes = setOf("package_declaration", "package_header")

    // Java-cluster (java, kotlin)
    private val importDeclarationTypes = setOf("import_declaration", "import_header")

    /**
     * Rust path keywords that are kept as segments beside identifiers.
     */
    private  val rustPathKeywords = setOf("crate", "self", "super")
    /**
     * Rust use node kinds whose `path` field marks a leading segment.
     */
    private   val rustUseNodeTypes = setOf("scoped_identifier", "scoped_use_list", "use_wildcard")

    /**
     * Elixir calls whose alias argument is a module path.
     */
    private val elixirModuleKeywords = setOf("defmodule", "alias", "import", "use", "require")
}
