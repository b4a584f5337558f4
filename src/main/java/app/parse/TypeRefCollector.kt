package app.parse

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.typeref.ParsedTypeRef

/**
 * Collects the type references of one parsed file: its imports (kind `import`), the supertypes
 * its types name (kind `supertype`) and the other types it names (kind `type`), together with the
 * file's package or module ([moduleName]).
 *
 * Nodes are dispatched by kind to the handlers [javaImport]..[plainTypeName], through their bound references.
 */
class TypeRefCollector(private val language: Language, private val tree: ParseResult) {
    private val out = ArrayList<ParsedTypeRef>()
    private var module: String? = null
    private var collected = false

    private val handlers: Map<String, (SyntaxNode) -> Any?> = buildMap {
        // Scala's import_declaration holds dotted groups, not one Java name.
        if (language != Language.SCALA) put("import_declaration", CollectorRefJavaImport(this@TypeRefCollector))
        put("import_header", CollectorRefKotlinImport(this@TypeRefCollector))
        put("import_statement", if (language == Language.PYTHON) CollectorRefPythonImport(this@TypeRefCollector) else CollectorRefJsImport(this@TypeRefCollector))
        put("import_from_statement", CollectorRefPythonImport(this@TypeRefCollector))
        put("import_spec", CollectorRefGoImport(this@TypeRefCollector))
        for (kind in moduleKinds) put(kind, CollectorRefModuleDeclaration(this@TypeRefCollector))
        put("type_identifier", CollectorRefTypeIdentifier(this@TypeRefCollector))
        if (language in plainNameLanguages) for (kind in plainTypeHolders) put(kind, CollectorRefPlainTypeName(this@TypeRefCollector))
        // `extends` names an expression, not a type identifier: in TypeScript's extends clause, or
        // right in JavaScript's class heritage.
        if (language.family == "js") put(if (language == Language.JAVASCRIPT) "class_heritage" else "extends_clause", CollectorRefPlainTypeName(this@TypeRefCollector))
    }

    /** Every reference, in source order; collected on first use. */
    val refs: List<ParsedTypeRef> get() = collect()

    /** The package, namespace or module the file declares, or null. */
    val moduleName: String? get() = collect().let { module }

    fun collect(): List<ParsedTypeRef> {
        if (!collected) {
            collected = true
            for (node in tree.root.descendants()) handlers[node.kind]?.invoke(node)
        }
        return out
    }

    /** Java: `import a.b.C;`, `import a.b.*;`, `import static a.B.c;`. */
    internal fun javaImport(node: SyntaxNode) {
        val path = node.findChildByKind("scoped_identifier", "identifier") ?: return
        val wildcard = node.findChildByKind("asterisk") != null
        // A single static import names a member: the class before it is what is imported.
        val static = !wildcard && "static" in tree.textBetween(node.startByte, path.startByte).split(' ', '\n', '\t', '\r')
        val text = textOf(path).let { if (static) it.substringBeforeLast('.') else it }
        if (wildcard) add(node, "*", qualifier = text)
        else add(node, text.substringAfterLast('.'), qualifier = text.substringBeforeLast('.', "").ifEmpty { null })
    }

    /** Kotlin: `import a.b.C`, `import a.b.*`, `import a.b.C as D`. */
    internal fun kotlinImport(node: SyntaxNode) {
        val path = textOf(node.findChildByKind("identifier") ?: return)
        val alias = node.findChildByKind("import_alias")?.findChildByKind("type_identifier", "simple_identifier")?.let(::textOf)
        if (node.findChildByKind("wildcard_import") != null) add(node, "*", qualifier = path)
        else add(node, path.substringAfterLast('.'), path.substringBeforeLast('.', "").ifEmpty { null }, alias)
    }

    /** TypeScript and JavaScript: each imported name, qualified by the module it comes from. */
    internal fun jsImport(node: SyntaxNode) {
        // `import x = require("m")` (TypeScript) holds its source in the require clause.
        val source = (node.findChildByField("source") ?: node.findChildByKind("import_require_clause")?.findChildByField("source"))
            ?.let { unquote(textOf(it)) } ?: return
        val clause = node.findChildByKind("import_clause")
        if (clause == null) return add(node, source)
        for (part in clause.children) when (part.kind) {
            "identifier" -> add(node, textOf(part), source)
            "namespace_import" -> add(node, "*", source, part.findChildByKind("identifier")?.let(::textOf))
            "named_imports" -> for (spec in part.children.filter { it.kind == "import_specifier" }) {
                add(node, textOf(spec.findChildByField("name") ?: continue), source, spec.findChildByField("alias")?.let(::textOf))
            }
        }
    }

    /** Python: `import a.b as c` names the module; `from a import b as c` qualifies b with it. */
    internal fun pythonImport(node: SyntaxNode) {
        val from = node.findChildByField("module_name")?.let(::textOf)?.takeIf { node.kind == "import_from_statement" }
        if (from != null && node.findChildByKind("wildcard_import") != null) return add(node, "*", from)
        for (name in node.findChildrenByField("name")) {
            val target = if (name.kind == "aliased_import") name.findChildByField("name") else name
            add(node, textOf(target ?: continue), from, name.findChildByField("alias")?.let(::textOf))
        }
    }

    /** Go: `import f "a/b/fmt"` names `fmt`, qualified by its whole path. */
    internal fun goImport(node: SyntaxNode) {
        val path = node.findChildByField("path")?.let { unquote(textOf(it)) } ?: return
        add(node, path.substringAfterLast('/'), path, node.findChildByField("name")?.let(::textOf))
    }

    /** The file's package, namespace or module: the first one declared wins. */
    internal fun moduleDeclaration(node: SyntaxNode) {
        if (module != null) return
        // A namespace or module nested in a type or function is not the file's.
        if (node.ancestors().any { it.kind in language.types && it.kind !in moduleKinds || it.kind in language.functions }) return
        val name = node.findChildByField("name")
            ?: node.findChildByKind("scoped_identifier", "identifier", "qualified_name", "package_identifier", "namespace_name", "constant", "scope_resolution")
            ?: return
        module = textOf(name).filterNot(Char::isWhitespace)
    }

    /** A type named by a type identifier; `supertype` for a base named in an extends or implements clause. */
    internal fun typeIdentifier(node: SyntaxNode) {
        val parent = node.parent ?: return
        // An import alias or a type's own name is no reference, and in `a.b.C` only the last name is one.
        if (node.ancestors().any { "import" in it.kind }) return
        // A bodiless C-style `struct Store` names a type declared elsewhere.
        val declares = !parent.kind.endsWith("_specifier") || parent.findChildByField("body") != null
        if (parent.kind in language.types && declares && (node.fieldName in ownNameFields || language == Language.KOTLIN)) return
        val qualified = parent.kind in qualifiedTypeKinds
        if (qualified && (parent.children.last { it.kind == node.kind } != node || parent.parent?.kind in qualifiedTypeKinds)) return
        // `a.b.C`, `pkg.T` or `mod::T`: what stands before the name qualifies it.
        val qualifier = if (!qualified) null
            else tree.textBetween(parent.startByte, node.startByte).trimEnd('.', ':').trim().ifEmpty { null }
        // A type argument of a base, `Item` in `Base<Item>`, is a plain type reference.
        val supertype = node.ancestors().takeWhile { it.kind !in language.types && it.kind !in typeArgumentKinds }.any { it.kind in supertypeKinds }
        add(node, textOf(node), qualifier, kind = if (supertype) "supertype" else "type")
    }

    /** Python, Ruby and PHP types written as plain names: annotations, bases and superclasses. */
    internal fun plainTypeName(node: SyntaxNode) {
        // Python's bases are the `superclasses` field, an argument_list; other argument lists hold no types.
        val supertype = node.kind in supertypeKinds || node.fieldName == "superclasses"
        if (node.kind == "argument_list" && !supertype) return
        // An argument list or a PHP extends/implements list holds one base a child; a keyword argument (`metaclass=M`) is none.
        val names = if (node.kind in baseListKinds) node.children.filter { it.kind != "keyword_argument" } else listOf(node)
        for (base in names) {
            // A subscripted base, `Generic[T]`, is named by what it subscripts, and a generic, `Dict[str, Item]`,
            // by its own name: the types within it are references of their own.
            val named = base.findChildByField("value")?.takeIf { base.kind == "subscript" } ?: base
            val leaf = base.takeIf { it.kind in plainNameKinds }
                ?: named.descendants().lastOrNull { leaf ->
                    leaf.kind in plainNameKinds && leaf.children.isEmpty() && leaf.ancestors().takeWhile { it != named }.none { it.kind in nestedTypeKinds }
                }
                ?: continue
            add(base, textOf(leaf), kind = if (supertype) "supertype" else "type")
        }
    }

    private fun add(at: SyntaxNode, name: String, qualifier: String? = null, alias: String? = null, kind: String = "import") {
        out += ParsedTypeRef(name, at.startLine, kind, qualifier, alias, language.family)
    }

    private fun textOf(node: SyntaxNode): String = tree.textOf(node).trim()

    private fun unquote(text: String): String = text.trim('"', '\'', '`')

    private companion object {
        val moduleKinds = setOf(
            "package_declaration", "package_header", "package_clause", "namespace_declaration",
            "file_scoped_namespace_declaration", "namespace_definition", "internal_module", "module",
        )
        // A type declaration's own name: `name`, or the declarator of a C typedef.
        val ownNameFields = setOf("name", "declarator")
        val qualifiedTypeKinds = setOf("scoped_type_identifier", "qualified_type", "user_type")
        val supertypeKinds = setOf(
            "superclass", "super_interfaces", "extends_interfaces", "delegation_specifier",
            "extends_clause", "implements_clause", "extends_type_clause", "base_class_clause",
            "inheritance_specifier", "base_clause", "class_interface_clause", "class_heritage", "interfaces",
        )
        val typeArgumentKinds = setOf("type_arguments", "template_argument_list")
        val plainTypeHolders = setOf("type", "argument_list", "superclass", "named_type", "base_clause", "class_interface_clause")
        val baseListKinds = setOf("argument_list", "base_clause", "class_interface_clause")
        val nestedTypeKinds = setOf("type", "type_parameter", "type_arguments")
        // A member expression, `React.Component`, ends in its property's name.
        val plainNameKinds = setOf("identifier", "constant", "name", "property_identifier")
        val plainNameLanguages = setOf(Language.PYTHON, Language.RUBY, Language.PHP)
    }
}
