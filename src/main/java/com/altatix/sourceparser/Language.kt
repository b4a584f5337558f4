package com.altatix.sourceparser

import app.parse.HighlightNames
import app.parse.JsxElementTypes
import app.parse.SyntaxNode
import app.parse.ParseResult

// Every language the parser understands, with the tree-sitter node types
// that matter for each one. Grammar node types differ across languages
//  — Java's method_declaration vs Rust's function_item vs Ruby's plain
// "method" — so each language lists its own.
//
// The instance names of a language are not stored here; they come from
// HighlightNames.
enum class Language(
    val id: String,
    val label: String,
    val extensions: Set<String>,
    val types: Set<String>,
    val functions: Set<String>,
    val calls: Set<String>,
    val constructors: Set<String> = emptySet(),
    // Grammar family shared by related languages; defaults to the
    // language's own id.
    val family: String = id,
    // Whether files of this language count as source code.
    val code: Boolean = true,
    // exact filenames accepted verbatim (Makefile, makefile, ...).
    val names: Set<String> = emptySet(),
    // Field of a function node that holds its receiver parameter
    // (Go's `receiver`); instanceParameter reads it.
    val receiverField: String? = null,
    // Python: the first parameter of a method is the instance (self/cls),
    // unless the method is decorated with @staticmethod.
    val instanceFirstParameter: Boolean = false,
) {
    JAVA("java", "Java", setOf("java"),
        setOf("class_declaration", "interface_declaration", "enum_declaration",
            "record_declaration", "annotation_type_declaration"),
        setOf("method_declaration", "constructor_declaration",
            "compact_constructor_declaration"),
        calls = setOf("method_invocation", "object_creation_expression"),
        family = "java"),
    KOTLIN("kotlin", "Kotlin", setOf("kt", "kts"),
        setOf("class_declaration", "object_declaration"),
        setOf("function_declaration", "secondary_constructor"),
        calls = setOf("call_expression"),
        constructors = setOf("constructor"),
        family = "kotlin"),
    PYTHON("python", "Python", setOf("py", "pyi"),
        setOf("class_definition"), setOf("function_definition"),
        calls = setOf("call"),
        constructors = setOf("__init__"), family = "python",
        instanceFirstParameter = true),
    GO("go", "Go", setOf("go"),
        setOf("type_spec"), setOf("function_declaration", "method_declaration"),
        calls = setOf("call_expression", "composite_literal"),
        family = "go", receiverField = "receiver"),
    RUST("rust", "Rust", setOf("rs"),
        setOf("struct_item", "enum_item", "trait_item", "union_item", "impl_item"),
        setOf("function_item"),
        calls = setOf("call_expression", "struct_expression"),
        constructors = setOf("new"), family = "rust"),
    TYPESCRIPT("typescript", "TypeScript", setOf("ts", "mts", "cts"),
        setOf("class_declaration", "abstract_class_declaration", "interface_declaration",
            "enum_declaration", "class"),
        setOf("function_declaration", "generator_function_declaration", "method_definition"),
        calls = setOf("call_expression", "new_expression"),
        constructors = setOf("constructor"), family = "js"),
    /**
     * TSX copies TYPESCRIPT's sets, which only works because TYPESCRIPT is declared above it and
     * so is built first. Moving TSX above TYPESCRIPT would have it read an entry that does not
     * exist yet.
     */
    TSX("tsx", "TSX", setOf("tsx"),
        types = TYPESCRIPT.types, functions = TYPESCRIPT.functions,
        calls = TYPESCRIPT.calls + JsxElementTypes.elementTypes(),
        constructors = TYPESCRIPT.constructors, family = "js"),
    JAVASCRIPT("javascript", "JavaScript", setOf("js", "jsx", "mjs", "cjs"),
        setOf("class_declaration", "class"),
        setOf("function_declaration", "generator_function_declaration", "method_definition"),
        calls = setOf("call_expression", "new_expression") + JsxElementTypes.elementTypes(),
        constructors = setOf("constructor"), family = "js"),
    PHP("php", "PHP", setOf("php"),
        setOf("class_declaration", "interface_declaration", "trait_declaration",
            "enum_declaration"),
        setOf("method_declaration", "function_definition"),
        calls = setOf("function_call_expression", "member_call_expression",
            "nullsafe_member_call_expression", "scoped_call_expression",
            "object_creation_expression"),
        constructors = setOf("__construct"), family = "php"),
    C("c", "C", setOf("c", "h"),
        setOf("struct_specifier", "union_specifier", "enum_specifier", "type_definition"),
        setOf("function_definition"),
        calls = setOf("call_expression"), family = "c"),
    CPP("cpp", "C++", setOf("cc", "cpp", "cxx", "c++", "hpp", "hh", "hxx", "h++", "ipp", "tpp"),
        setOf("class_specifier", "struct_specifier", "union_specifier", "enum_specifier",
            "namespace_definition", "type_definition"),
        setOf("function_definition"),
        calls = setOf("call_expression", "new_expression"), family = "c"),
    SWIFT("swift", "Swift", setOf("swift"),
        setOf("class_declaration", "protocol_declaration"),
        setOf("function_declaration", "init_declaration", "deinit_declaration"),
        calls = setOf("call_expression"),
        constructors = setOf("init"), family = "swift"),
    RUBY("ruby", "Ruby", setOf("rb", "rake", "gemspec", "ru"),
        setOf("class", "module", "singleton_class"),
        setOf("method", "singleton_method"),
        calls = setOf("call"),
        constructors = setOf("initialize"), family = "ruby"),
    CSHARP("csharp", "C#", setOf("cs"),
        setOf("class_declaration", "interface_declaration", "struct_declaration",
            "record_declaration", "enum_declaration"),
        setOf("method_declaration", "constructor_declaration", "local_function_statement"),
        calls = setOf("invocation_expression", "object_creation_expression"),
        family = "csharp"),
    SCALA("scala", "Scala", setOf("scala", "sc"),
        setOf("class_definition", "object_definition", "trait_definition", "enum_definition"),
        setOf("function_definition", "function_declaration"),
        calls = setOf("call_expression", "instance_expression"), family = "scala"),
    LUA("lua", "Lua", setOf("lua"), emptySet(), functions = setOf("function_declaration"),
        calls = setOf("function_call"), family = "lua"),
    R("r", "R", setOf("r"), emptySet(), functions = setOf("function_definition"),
        calls = setOf("call"), family = "r"),
    /**
     * Every Julia assignment node is a candidate function, not only the ones that define
     * functions.
     */
    JULIA("julia", "Julia", setOf("jl"),
        setOf("module_definition", "struct_definition", "abstract_definition"),
        setOf("function_definition", "assignment"),
        calls = setOf("call_expression"), family = "julia"),
    DART("dart", "Dart", setOf("dart"),
        setOf("class_definition", "mixin_declaration", "enum_declaration", "extension_declaration"),
        setOf("function_signature"), calls = emptySet(), family = "dart"),
    /**
     * Elixir has no node types at all, so nothing is extracted from it, but its files still count
     * as code.
     */
    ELIXIR("elixir", "Elixir", setOf("ex", "exs"), emptySet(), emptySet(), emptySet(), family = "elixir"),
    ZIG("zig", "Zig", setOf("zig"),
        setOf("struct_declaration", "enum_declaration", "union_declaration"),
        setOf("function_declaration"),
        calls = setOf("call_expression"), family = "zig"),
    OBJC("objc", "Objective-C", setOf("m", "mm"),
        setOf("class_interface", "class_implementation", "protocol_declaration",
            "enum_specifier", "type_definition"),
        setOf("method_definition", "function_definition"),
        calls = setOf("message_expression", "call_expression"),
        constructors = setOf("init"), family = "c"),
    BASH("bash", "Shell", setOf("sh", "bash", "zsh"), emptySet(),
        functions = setOf("function_definition"),
        calls = setOf("command"), family = "bash"),
    /**
     * MAKE extracts rules as functions yet is not counted as code. Here `code` decides only
     * whether files count, not whether anything is extracted.
     */
    MAKE("make", "Makefile", setOf("mk", "make"), emptySet(),
        functions = setOf("rule"),
        calls = setOf("word"),
        family = "make",
        code = false,
        names = setOf("Makefile", "makefile", "GNUmakefile")),
    GROOVY("groovy", "Groovy", setOf("groovy", "gvy"), emptySet(), emptySet(), emptySet(), family = "groovy"),

    // Data and styling formats: no definitions, and not counted as code.
    JSON("json", "JSON", setOf("json"), emptySet(), emptySet(), emptySet(), family = "json", code = false),
    YAML("yaml", "YAML", setOf("yml", "yaml"), emptySet(), emptySet(), emptySet(), family = "yaml", code = false),
    CSS("css", "CSS", setOf("css"), emptySet(), emptySet(), emptySet(), family = "css", code = false),
    SCSS("scss", "SCSS", setOf("scss"), emptySet(), emptySet(), emptySet(), family = "scss", code = false),
    SQL("sql", "SQL", setOf("sql"), emptySet(), emptySet(), emptySet(), family = "sql", code = false),
    DOCKERFILE("dockerfile", "Dockerfile", setOf("dockerfile"), emptySet(), emptySet(), emptySet(),
        family = "dockerfile", code = false, names = setOf("Dockerfile", "Containerfile")),

    // Source in a markup container: the container is the language.
    VUE("vue", "Vue", setOf("vue"), emptySet(), emptySet(), emptySet(), family = "js"),
    SVELTE("svelte", "Svelte", setOf("svelte"), emptySet(), emptySet(), emptySet(), family = "js"),

    // Markup: a container, not a definition language.
    HTML("html", "HTML", setOf("html", "htm", "xhtml"), emptySet(), emptySet(), emptySet(), family = "js");

    /**
     * Name of the parameter that holds the instance in [function]: Go's
     * receiver, or Python's first method parameter; null when there is none.
     */
    fun instanceParameter(function: SyntaxNode, tree: ParseResult): String? = receiverField?.let {
        // Takes the first real parameter inside the receiver list and reads its "name" child. An
        // unnamed receiver such as `func (T) M()` gives null, and the Python branch below then
        // returns null for Go too.
        function.findChildByField(it)?.children?.firstOrNull { child -> child.isNamed && !child.isExtra }
            ?.findChildByField("name")?.let(tree::textOf)
    } ?: if (!instanceFirstParameter) null else function.ancestors().firstOrNull {
        it.kind in types || it.kind in functions
    }?.takeIf { it.kind in types }?.let {
        // A decorated Python function sits inside a decorated_definition, so its decorators belong
        // to the parent. Only an exact `staticmethod` decorator drops the instance parameter; a
        // classmethod still reports its first parameter, usually `cls`.
        val definition = function.parent
        if (definition?.kind == "decorated_definition" &&
            definition.children.any {
                it.kind == "decorator" &&
                    it.firstNamedChild()?.let(tree::textOf) == "staticmethod"
            }) return null
        // A first parameter that is not a bare identifier (e.g. a typed
        // one) holds the identifier as a child.
        function.findChildByField("parameters")?.children
            ?.firstOrNull { p -> p.isNamed && !p.isExtra }
            ?.let { if (it.kind == "identifier") it
                else it.children.firstOrNull { c -> c.kind == "identifier" } }
            ?.let(tree::textOf)
    }

    /**
     * Instance names for this language, as HighlightNames provides them.
     */
    val instances: Set<String> get() = HighlightNames.namesFor(this)

    companion object {
        // Extensions are case-insensitive ("X.JAVA" finds JAVA), unlike the exact filenames in
        // byName.
        fun fromExtension(extension: String): Language? =
            byExtension[extension.lowercase()]

        // Reverse of `id`.
        fun fromId(id: String): Language? = byId[id]

        // Path -> language. An exact filename wins, then the filename's part
        // before its first dot, then the extension. A .h file is shared by
        // C, C++ and Objective-C, so its content picks the language.
        fun fromPath(path: String, content: () -> String): Language? {
            val filename = path.substringAfterLast('/')
            (byName[filename] ?: byName[filename.substringBefore('.')])?.let { return it }
            // A filename with no dot gives an empty extension, which has no language, so the
            // lookup returns null.
            val extension = filename.substringAfterLast('.', "")
            val extensionLanguage = fromExtension(extension) ?: return null
            if (!extension.equals("h", ignoreCase = true)) return extensionLanguage
            // The content is read only for .h files, so callers can pass a costly loader without
            // paying for it on other paths.
            val header = content()
            return when {
                // Objective-C is tried first, so a header with both kinds of markers is taken as
                // Objective-C. Any `::` anywhere in the text is enough to make a header C++.
                OBJC_HEADER in header -> OBJC
                CPP_HEADER in header -> CPP
                else -> extensionLanguage
            }
        }

        // Whether the file at [path] is source code; paths of no known
        // language are not.
        fun isCodePath(path: String): Boolean {
            // The empty content makes every .h file resolve to C here without reading the file.
            // That does not change the answer, since C, C++ and Objective-C all count as code.
            return fromPath(path) { "" }?.code ?: false
        }

        // Exact filenames, case-sensitive.
        private val byName =
            entries.flatMap { lang -> lang.names.map { it to lang } }.toMap()

        // Markers telling an Objective-C or C++ header from a C one; checked
        // in that order, C being the default.
        private val OBJC_HEADER = Regex("^\\s*(@interface|@protocol|@class|@import|#import)\\b", RegexOption.MULTILINE)

        // These are the container languages: HTML, Vue and Svelte.
        val MARKUP: Set<Language> = setOf(HTML, VUE, SVELTE)

        private val CPP_HEADER = Regex(
            "^\\s*(class\\b|namespace\\b|template\\s*<|public:|private:|protected:)|::",
            RegexOption.MULTILINE,
        )

        private val byId = entries.associateBy { it.id }

        // If two languages ever share an extension, toMap keeps the one declared later.
        private val byExtension = entries.flatMap { language ->
            language.extensions.map { it to language }
        }.toMap()
    }
}
