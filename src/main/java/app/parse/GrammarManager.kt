package app.parse

import com.altatix.sourceparser.Language
import io.xberg.treesitterlanguagepack.TreeSitterLanguagePack
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Keeps the tree-sitter grammar libraries available: downloads, bundled copies and syncing. */
object GrammarManager {
  /** Every language id [Language] can report. */
  private val allLanguageIds: List<String> = Language.entries.map { it.id }.distinct()

  /** Grammar names that are not [Language] ids. */
  private val extraLanguageIds: List<String> =
    listOf(
      "terraform",
      "proto",
      "graphql",
      "gotmpl",
      "htmldjango",
      "query",
      "editorconfig",
    )

  /** Further grammars, mostly for config and build files. */
  private val bundledIds: List<String> =
    listOf(
      "gomod",
      "gowork",
      "toml",
      "requirements",
      "properties",
      "gitignore",
      "cmake",
      "dotenv",
      "ini",
      "starlark",
      "make",
      "just",
      "ninja",
      "dockerfile",
      "bash",
      "fish",
      "meson",
      "xml",
    )

  /** Every grammar name we know about. */
  val allNames: List<String> = (allLanguageIds + extraLanguageIds + bundledIds).distinct()

  /** Downloads missing grammars on demand. */
  private val downloader =
    GrammarDownloader({ downloadedLanguages() }, { downloadGrammars(it) })

  /** Ids whose native library uses a different name. */
  private val libAliases = mapOf("csharp" to "c_sharp")

  /** The languages in the pack's on-disk grammar cache. */
  fun downloadedLanguages(): Set<String> =
    try {
      // Any failure, including a native loading error, reads as an empty cache, so every grammar
      // counts as missing.
      TreeSitterLanguagePack.downloadedLanguages().toSet()
    } catch (e: Throwable) {
      emptySet()
    }

  /** Download anything missing, then report what still isn't there. */
  fun missingGrammarMessages(names: Collection<String>): Map<String, String> {
    val failed = downloader.download(names)
    return failed.associate { name ->
      name to
        "The ${Language.fromId(name)?.label ?: name} grammar could not be " +
          "downloaded. Connect to the internet once, or run `wtfcode grammars`."
    }
  }

  /** Where the pack keeps the grammars it downloads. */
  private fun cacheDirectory(): Path = Path.of(TreeSitterLanguagePack.cacheDir())

  /** Whether [file] is the native library for [id]. */
  private fun matchesLibrary(file: Path, id: String): Boolean {
    // For example, "libtree_sitter_c_sharp.so" becomes "tree_sitter_c_sharp", which matches id
    // "csharp" through [libAliases]. Only the last extension is cut, and a name without the "lib"
    // prefix is compared as it is.
    val name = file.fileName.toString().substringBeforeLast('.').removePrefix("lib")
    return name == "tree_sitter_${libAliases[id] ?: id}"
  }

  /**
   * Copy the grammar libraries found in [source] into the pack's cache.
   * No-op when [source] isn't a directory.
   */
  fun copyBundledGrammars(source: Path): Int =
    copyGrammars(source, cacheDirectory())

  /**
   * Copy the grammar libraries found in [source] into [destination], replacing any
   * same-named file. A file that is already identical is skipped. When anything was
   * copied, the downloader is reloaded. A failure is printed and counts as nothing
   * copied.
   */
  fun copyGrammars(source: Path, destination: Path): Int {
    if (!Files.isDirectory(source)) return 0
    return try {
      val target = Files.createDirectories(destination)
      // Every regular file in [source] is copied, not only grammar libraries. Subdirectories are
      // ignored.
      val bundled = Files.list(source).use { it.toList() }.filter { Files.isRegularFile(it) }
      val copied =
        bundled.count { library ->
          val existing = target.resolve(library.fileName.toString())
          // Files.mismatch returns -1 only for identical content. Such a file is skipped and not
          // counted, so an unchanged source reports 0 and causes no reload.
          if (Files.isRegularFile(existing) && Files.mismatch(library, existing) == -1L) {
            return@count false
          }
          // Write to a sibling and rename, so an interrupted copy never leaves a
          // truncated library under the final name.
          val staging = Files.createTempFile(target, library.fileName.toString(), ".part")
          try {
            Files.copy(library, staging, StandardCopyOption.REPLACE_EXISTING)
            Files.move(
              staging,
              existing,
              StandardCopyOption.REPLACE_EXISTING,
              StandardCopyOption.ATOMIC_MOVE,
            )
          } finally {
            // After a successful move the staging file is gone, so this only removes it when the
            // copy or move failed.
            Files.deleteIfExists(staging)
          }
          true
        }
      if (copied > 0) {
        downloader.reload()
      }
      copied
    } catch (e: Exception) {
      // Files moved before the failure stay in [destination]. The message is cut to 200
      // characters.
      System.err.println("Could not copy the bundled grammars from $source: ${e.message?.take(200)}")
      0
    }
  }

  /**
   * Make [destination] hold exactly the grammar libraries for [allNames]: download
   * anything missing, copy each library in, and remove the files that don't match one
   * of them. Returns a message for each name that could not be provided.
   */
  fun syncLibraries(destination: Path): Map<String, String> {
    val missing = missingGrammarMessages(allNames)
    Files.createDirectories(destination)
    // Names that failed to download are not looked up in the cache, so each name is reported at
    // most once.
    val wanted = allNames.toSet() - missing.keys
    val cached = Files.list(cacheDirectory()).use { it.toList() }
    val kept =
      wanted.mapNotNull { name ->
        val source = cached.find { matchesLibrary(it, name) } ?: return@mapNotNull null
        val target = destination.resolve(source.fileName.toString())
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        source
      }
    val keptNames = kept.map { it.fileName.toString() }.toSet()
    // This deletes everything not copied in this run, including libraries left by earlier syncs.
    Files.list(destination)
      .use { it.toList() }
      .filterNot { it.fileName.toString() in keptNames }
      .forEach { Files.deleteIfExists(it) }
    val unavailable =
      wanted
        .filterNot { name -> kept.any { matchesLibrary(it, name) } }
        .associateWith { name -> "The $name grammar's library was not found in ${cacheDirectory()}." }
    // The two maps never share a key, because wanted excludes missing.keys.
    return missing + unavailable
  }

  private fun downloadGrammars(names: List<String>) {
    TreeSitterLanguagePack.download(names)
  }
}
