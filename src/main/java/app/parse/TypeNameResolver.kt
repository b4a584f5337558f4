package app.parse

import com.altatix.sourceparser.Language

/**
 * Reads declared and inferred type names of declarations from the parse tree, and classifies
 * which declared names refer to the instance.
 */
internal class TypeNameResolver(
    private val language: Language,
    private val source: ParseResult,
) {
    /**
     * Maps each declared name to its declared or inferred type, and collects the names that hold
     * the instance.
     *
     * A declaration's names count as instance names when:
     * 1. it assigns to a member of the instance (see [assignsToInstanceMember]);
     * 2. it carries an accessibility modifier, or a visibility modifier on a parameter;
     * 3. its nearest enclosing type or function is a type, i.e. it is a field;
     * 4. its initializer names something that is already an instance name by 1-3.
     */
    fun collectAliases(): Pair<Map<String, String>, Set<String>> {
        val aliases = HashMap<String, String>()
        val instances = HashSet<String>()
        // Declarations with an initializer, kept with the initializer's trimmed text. Resolved
        // after the first pass below, once the directly known instance names are collected.
        val initializerForwards = ArrayList<Pair<List<String>, String>>()

        for (statement in source.root.descendants()) {
            if (!isDeclarationKind(statement.kind)) continue
            // "this" is dropped here, so it never becomes an alias key or an instance name, even
            // when an assignment target contains it.
            val names = declaredNames(statement, source).filter { it != "this" }
            if (names.isEmpty()) continue

            (typeNameOf(statement) ?: inferInitializerType(statement))?.let { type ->
                names.forEach { aliases.putIfAbsent(it, type) }
            }

            // Each declaration's type was recorded above, whatever its instance status, and
            // putIfAbsent keeps the first type seen for a name. Only the first of the checks below
            // that matches is applied to a statement.
            if (assignsToInstanceMember(statement)) {
                instances += names
                continue
            }
            // An accessibility modifier counts on any declaration, but a visibility modifier
            // counts only on parameter kinds.
            val hasAccessibility = statement.children.any {
                it.kind == "accessibility_modifier" ||
                    (it.kind == "visibility_modifier" && statement.kind.contains("parameter"))
            }
            if (hasAccessibility) {
                instances += names
                continue
            }
            val enclosing = findEnclosingTypeOrFunction(statement)
            // The nearest enclosing type or function decides this. A method's local or parameter
            // stops at the function, so it is not treated as a field.
            if (enclosing != null && enclosing.kind in language.types) {
                instances += names
                continue
            }
            findInitializer(statement)?.let { initializer ->
                val trimmed = source.textOf(initializer).trim()
                // These declarations are resolved only after every statement has been seen, so an
                // initializer can refer to an instance name declared later in the source.
                initializerForwards += names to trimmed
            }
        }

        // Propagate instance-ness through forwarded initializers.
        val resolvedInstances = HashSet(instances)
        // This is a single pass that checks against `instances`, not `resolvedInstances`, so it
        // follows only one level. After `a = self.x; b = a`, `b` is not added.
        for ((names, initText) in initializerForwards) {
            val cleanInit = cleanIdentifier(initText)?.takeIf { it != "this" }
            if (cleanInit != null && cleanInit in instances) {
                resolvedInstances += names
            }
        }
        return aliases to resolvedInstances
    }

    private fun findInitializer(node: SyntaxNode): SyntaxNode? =
        node.findChildByField("value") ?: node.findChildByField("right")
            ?: run {
                // If there is no `value` or `right` field, the initializer is taken as the first
                // named, non-missing child after the `variable_declaration`. Unnamed tokens such
                // as `=` are skipped.
                val declIndex = node.children.indexOfFirst { it.kind == "variable_declaration" }
                if (declIndex >= 0) {
                    node.children.drop(declIndex + 1).firstOrNull { it.isNamed && !it.isMissing }
                } else {
                    null
                }
            }

    /**
     * True when the declaration assigns to a member of the instance: the object of its `left`
     * target is an instance expression, or has the text of the enclosing function's instance
     * parameter.
     */
    private fun assignsToInstanceMember(node: SyntaxNode): Boolean {
        val left = node.findChildByField("left") ?: return false
        val member = left.findChildByField("object") ?: return false
        if (member.kind in language.instances) return true
        val declOwner = node.ancestors().firstOrNull { it.kind in language.functions } ?: return false
        val recv = language.instanceParameter(declOwner, source)
        // The check compares source text, so it matches only when the object is written exactly as
        // the function's instance parameter.
        return recv != null && recv == source.textOf(member)
    }

    /**
     * Returns the first ancestor that is a callable or a type/class declaration, if any.
     */
    private fun findEnclosingTypeOrFunction(decl: SyntaxNode): SyntaxNode? =
        decl.ancestors().firstOrNull { it.kind in language.types || it.kind in language.functions }

    /**
     * True for declaration-like kinds (parameters, declarations, declarators, fields, properties,
     * assignments) that are neither types nor functions, nor import, container or parameter-list
     * nodes.
     */
    private fun isDeclarationKind(kind: String): Boolean {
        if (kind in language.types || kind in language.functions) return false
        // Kinds are matched by substring below, so container kinds like `formal_parameters`,
        // `import_declaration` or `field_identifier` must be excluded first.
        if (kind in setOf(
                "import_declaration", "package_declaration", "namespace_definition",
                "type_declaration", "namespace_use_declaration",
                "field_declaration_list", "field_identifier", "property_identifier",
                "formal_parameters", "parameter_list", "parameters",
                "function_value_parameters", "method_parameters",
                "enum_declaration", "interface_declaration",
            )
        ) return false
        val allowedMarkers = listOf(
            "parameter", "declaration", "declarator", "field",
            "property", "assignment", "short_var",
        )
        return allowedMarkers.any { it in kind }
    }

    /**
     * Extracts the declared type's name from a variable declaration if explicitly annotated.
     */
    private fun typeNameOf(node: SyntaxNode): String? {
        if (node.kind == "property_declaration") {
            // A property's annotation is nested under its `variable_declaration`. If none is found
            // there, the property node itself is searched.
            node.findChildByKind("variable_declaration")?.let { typeNameOf(it)?.let { return it } }
        }
        val typeNode = node.findChildByField("type") ?: node.findChildByKind("user_type", "type_annotation", "nullable_type")
            ?: node.findChildrenByField("name").firstOrNull { it.kind == "user_type" || it.kind == "type_annotation" }
            ?: return null
        return extractTypeName(typeNode)
    }

    /**
     * Extracts a type name via the initializer's constructor/call/literal shape when no annotation
     * exists.
     */
    private fun inferInitializerType(node: SyntaxNode): String? {
        var init = node.findChildByField("value") ?: node.findChildByField("right")
            ?: node.children.lastOrNull { it.kind in callKinds }
            ?: return null
        // At most four wrapper layers are unwrapped. A wrapper left after that is not a call kind,
        // so the check near the end returns null.
        repeat(4) {
            when (init.kind) {
                "pointer_expression", "unary_expression", "await_expression", "try_expression",
                "parenthesized_expression", "expression_list", ->
                    init = init.firstNamedChild() ?: return null
                else -> {}
            }
        }
        when (init.kind) {
            "new_expression", "object_creation_expression" ->
                return (init.findChildByField("constructor") ?: init.findChildByField("type")
                    ?: init.findChildByKind("name", "qualified_name"))
                    ?.let(::extractTypeName)
            "composite_literal" ->
                return init.findChildByField("type")?.let(::extractTypeName)
            "struct_expression" ->
                return init.findChildByField("name")?.let(::extractTypeName)
            "call_expression" -> if (language == Language.RUST) {
                val func = init.findChildByField("function")
                // For `Foo::new(...)`, the type comes from the path. Other Rust calls fall
                // through, and a scoped callee is not an identifier kind, so they yield null.
                val fnName = if (func?.kind == "scoped_identifier") {
                    init.findChildByField("function")?.findChildByField("name")?.let { source.textOf(it) }
                } else {
                    null
                }
                if (fnName == "new") {
                    init.findChildByField("function")?.findChildByField("path")?.let(::extractTypeName)?.let { return it }
                }
            }
            "call" -> if (language == Language.RUBY) {
                val receiver = init.findChildByField("receiver")
                val method = init.findChildByField("method")
                if (receiver != null && method?.let(source::textOf) == "new") {
                    return extractTypeName(receiver)
                }
                // Any other Ruby call returns null here.
                return null
            }
        }
        if (init.kind != "call" && init.kind != "call_expression") return null
        val function = init.findChildByField("function") ?: init.firstNamedChild() ?: return null
        if (function.kind !in identifierKinds) return null
        val text = source.textOf(function)
        // A capitalized callee counts as a constructor. `Point(1, 2)` gives "Point", while
        // `make()` gives null.
        return text.takeIf { it.firstOrNull()?.isUpperCase() == true }
    }

    /**
     * Extracts the leaf name from a type node, unwrapping references, pointers and smart-pointer
     * generics.
     */
    private fun extractTypeName(node: SyntaxNode): String? {
        var current = node
        // Each pass peels one reference or smart-pointer layer, and the count of 16 bounds the
        // walk. `&Box<Rc<Foo>>` reaches `Foo` in three passes, and the remaining passes change
        // nothing.
        repeat(16) {
            val unwrapped = when {
                current.kind == "generic_type" &&
                    current.findChildByField("type")?.let { source.textOf(it) } in smartPointerTypes ->
                    current.findChildByField("type_arguments")?.firstNamedChild()
                current.kind in referenceTypeKinds ->
                    current.findChildByField("type") ?: current.findChildByField("trait") ?: current.firstNamedChild()
                else -> null
            }
            if (unwrapped != null) {
                current = unwrapped
            }
        }
        val identifier = if (current.kind in identifierKinds) current
        else current.descendants().firstOrNull { it.kind in identifierKinds } ?: return null
        // `crate::model::User` gives "User", and `java.util.List<String>` gives "List".
        val text = source.textOf(identifier).substringBefore('<').split("::", ".", "\\").last().trim()
        // An empty result, or a name starting with `_` or a digit, gives null.
        return text.takeIf { it.isNotEmpty() && it.first().isLetter() }
    }

    private companion object {
        val callKinds =
            setOf("call_expression", "call", "object_creation_expression", "new_expression")
        val referenceTypeKinds =
            setOf("reference_type", "pointer_type", "dynamic_type", "abstract_type")
        val smartPointerTypes =
            setOf("Box", "Arc", "Rc", "RefCell", "Cell", "Mutex", "RwLock", "Option", "Pin", "Weak")
        val identifierKinds =
            setOf(
                "type_identifier", "identifier", "simple_identifier", "name",
                "constant", "scope_resolution", "qualified_name", "user_type",
                // Java and Rust `a.b.C` / `a::b::C`, TypeScript `a.C`: read whole, then split.
                "scoped_type_identifier", "nested_type_identifier",
            )
    }
}
