// Stand-in for the language pack's entry point. Grammars come from the npm packages under the
// folder named by the system property `grammar.sources` (default `stubs/node_modules`): "download"
// compiles a package's C sources with gcc into the folder named by `grammar.cache` (default
// `~/.cache/tree-sitter-language-pack/libs`), and parsers load the compiled library from there.
//
// just and dockerfile have no package with C sources and need no library (JustParser and
// DockerfileParser parse them), so their "download" writes a marker file such as
// `libtree_sitter_just.marker` into the cache. GrammarManager.syncLibraries copies that marker out
// like a library, since it matches `libtree_sitter_<name>.<ext>`, and copying it back into a cache
// makes the language available there again.
package io.xberg.treesitterlanguagepack

import org.treesitter.TSLanguage
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

object TreeSitterLanguagePack {
    /** The languages the stand-in parses itself, by id. */
    private val handWritten: Map<String, (ByteArray) -> Syntax> = mapOf("just" to JustParser::parse, "dockerfile" to DockerfileParser::parse)

    /** Package folders, under the grammar sources, that are not `tree-sitter-<id>`. */
    private val packageFolders = mapOf(
        "csharp" to "tree-sitter-c-sharp",
        "typescript" to "tree-sitter-typescript/typescript",
        "tsx" to "tree-sitter-typescript/tsx",
        "php" to "tree-sitter-php/php",
        "lua" to "@tree-sitter-grammars/tree-sitter-lua",
        "svelte" to "@tree-sitter-grammars/tree-sitter-svelte",
        "yaml" to "@tree-sitter-grammars/tree-sitter-yaml",
        "zig" to "@tree-sitter-grammars/tree-sitter-zig",
        "r" to "@eagleoutice/tree-sitter-r",
        "sql" to "@derekstride/tree-sitter-sql",
    )

    /** The platform's library file name around a name, e.g. "lib" and ".so" on Linux. */
    private val libPrefix = System.mapLibraryName("x").substringBefore("x")
    private val libSuffix = System.mapLibraryName("x").substringAfter("x")

    /** Loaded grammars by language id; a library is loaded once for the life of the JVM. */
    private val languages = ConcurrentHashMap<String, TSLanguage>()

    /** The grammar cache folder, created when missing. */
    @JvmStatic
    fun cacheDir(): String = cache().toString()

    /** The ids whose grammar is in the cache. */
    @JvmStatic
    fun downloadedLanguages(): List<String> =
        Files.list(cache()).use { files -> files.map { it.fileName.toString() }.toList() }
            .mapNotNull { file ->
                when {
                    file.startsWith("libtree_sitter_") && file.endsWith(".marker") ->
                        file.removePrefix("libtree_sitter_").removeSuffix(".marker").takeIf { it in handWritten }
                    file.startsWith(libPrefix + "tree_sitter_") && file.endsWith(libSuffix) ->
                        file.removePrefix(libPrefix + "tree_sitter_").removeSuffix(libSuffix)
                            .let { if (it == "c_sharp") "csharp" else it }
                    else -> null
                }
            }
            .sorted()

    /**
     * Builds each of [names] that is not in the cache yet, several at once. A name without a
     * package is left out silently; a build that fails is reported on stderr and does not stop
     * the others.
     */
    @JvmStatic
    @Synchronized
    fun download(names: List<String>) {
        names.distinct().parallelStream().forEach { name ->
            val target = libFile(name) ?: return@forEach
            if (Files.exists(target)) return@forEach
            val folder = if (name in handWritten) null else packageFolder(name) ?: return@forEach
            // Built beside the target and moved in whole, so the cache never holds half a library.
            var part: Path? = null
            try {
                part = Files.createTempFile(cache(), target.fileName.toString(), ".part")
                if (folder == null) Files.writeString(part, "$name is parsed by the stand-in itself; it has no library.\n")
                else compile(folder.resolve("src"), part)
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: Exception) {
                System.err.println("Could not build the $name grammar: ${e.message}")
            } finally {
                part?.let(Files::deleteIfExists)
            }
        }
    }

    /** The package's own `queries/highlights.scm`, or null when it has none. */
    @JvmStatic
    fun getHighlightsQuery(name: String): String? {
        val folder = packageFolder(name) ?: return null
        // Sub-folder grammars (typescript, tsx, php) keep their queries at the package root.
        return listOf(folder, folder.parent).map { it.resolve("queries/highlights.scm") }
            .firstOrNull { Files.isRegularFile(it) }?.let(Files::readString)
    }

    /** A parser for [name], building its grammar first when the cache lacks it. */
    @JvmStatic
    fun getParser(name: String): Parser {
        languages[name]?.let { return Parser(it) }
        val library = libFile(name)
        if (library != null && !Files.exists(library)) download(listOf(name))
        require(library != null && Files.exists(library)) { "Language '$name' is not available" }
        handWritten[name]?.let { return Parser(null, it) }
        return Parser(languages.computeIfAbsent(name) { TSLanguage.load("$library", "tree_sitter_${symbolName(it)}") })
    }

    private fun cache(): Path = Files.createDirectories(
        Path.of(System.getProperty("grammar.cache") ?: "${System.getProperty("user.home")}/.cache/tree-sitter-language-pack/libs")
            .toAbsolutePath(),
    )

    private fun sources(): Path = Path.of(System.getProperty("grammar.sources") ?: "stubs/node_modules").toAbsolutePath()

    private fun symbolName(name: String): String = if (name == "csharp") "c_sharp" else name

    /** The cache file that holds [name]'s grammar, or null for a name that cannot be a grammar. */
    private fun libFile(name: String): Path? = when {
        !name.matches(Regex("[a-z0-9_]+")) -> null
        name in handWritten -> cache().resolve("libtree_sitter_$name.marker")
        else -> cache().resolve(System.mapLibraryName("tree_sitter_${symbolName(name)}"))
    }

    /** The folder of [name]'s package that holds `src/parser.c`, or null when there is none. */
    private fun packageFolder(name: String): Path? {
        if (!name.matches(Regex("[a-z0-9_]+"))) return null
        val folder = sources().resolve(packageFolders[name] ?: "tree-sitter-$name")
        return folder.takeIf { Files.isRegularFile(it.resolve("src/parser.c")) }
    }

    /** Compiles the parser and scanner in [src] into the shared library [output]. */
    private fun compile(src: Path, output: Path) {
        val cScanner = src.resolve("scanner.c").takeIf { Files.isRegularFile(it) }
        val cxxScanner = src.resolve("scanner.cc").takeIf { Files.isRegularFile(it) }
        val command = buildList {
            // g++ links the C++ runtime; "-x c" keeps parser.c compiled as C.
            addAll(listOf(if (cxxScanner != null) "g++" else "gcc", "-O1", "-shared", "-fPIC", "-I", "$src"))
            addAll(listOf("-x", "c", "${src.resolve("parser.c")}"))
            cScanner?.let { add("$it") }
            cxxScanner?.let { addAll(listOf("-x", "c++", "$it")) }
            addAll(listOf("-o", "$output"))
        }
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val log = process.inputStream.readAllBytes().decodeToString()
        if (process.waitFor() != 0) {
            throw IllegalStateException("${command.first()} failed: ${log.lines().takeLast(5).joinToString(" | ")}")
        }
    }
}
