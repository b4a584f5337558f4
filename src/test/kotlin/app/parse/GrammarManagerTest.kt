/*
 * Checks how GrammarManager keeps grammar libraries in step between a temporary directory and the
 * shared cache directory reported by TreeSitterLanguagePack.cacheDir(). The tests cover syncing a
 * library folder, reporting grammars that cannot be downloaded, counting copied files, and copying
 * bundled grammars into the cache. The last test writes into the shared cache, so its finally
 * block deletes that file and calls copyGrammars to reload the cached names before the final
 * check.
 */
package app.parse

import io.xberg.treesitterlanguagepack.TreeSitterLanguagePack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class GrammarManagerTest {
  /**
   * Collects the direct entries of a directory as a set of file names, closing the listing stream
   * through use.
   */
  private fun names(dir: Path) = Files.list(dir).use { it.toList() }.map { it.fileName.toString() }.toSet()
  /**
   * A getter rather than a stored value, so the cache path is read again on every access.
   */
  private val cache get() = Path.of(TreeSitterLanguagePack.cacheDir())

  @Test
  fun syncLeavesExactlyTheKnownLibrariesAndReportsTheRest(@TempDir dir: Path) {
    // A stray file and a stale java library are seeded, so the sync must delete the first and
    // overwrite the second.
    Files.writeString(dir.resolve("stray.txt"), "x")
    Files.writeString(dir.resolve("libtree_sitter_java.so"), "stale")
    val messages = GrammarManager.syncLibraries(dir)
    val files = names(dir)
    assertTrue("stray.txt" !in files)
    assertTrue(files.containsAll(setOf("libtree_sitter_c_sharp.so", "libtree_sitter_just.marker", "libtree_sitter_kotlin.so")))
    // Files.mismatch returns -1 only when both files are byte-identical, so the stale java library
    // was replaced by the cached copy.
    assertEquals(-1L, Files.mismatch(dir.resolve("libtree_sitter_java.so"), cache.resolve("libtree_sitter_java.so")))
    // Every known name is either provided as a library or reported, never both.
    val provided = files.map { it.removePrefix("libtree_sitter_").substringBefore('.').replace("c_sharp", "csharp") }
    assertEquals(GrammarManager.allNames.toSet(), provided.toSet() + messages.keys)
    assertTrue(provided.none { it in messages })
    assertTrue("terraform" in messages && "java" !in messages)
  }

  @Test
  fun missingGrammarsAreDownloadedAndTheRestReported() {
    // json is expected to download, and nosuchlang to fail and be the only reported key.
    val messages = GrammarManager.missingGrammarMessages(listOf("json", "nosuchlang"))
    assertEquals(setOf("nosuchlang"), messages.keys)
    assertTrue("nosuchlang grammar could not be downloaded" in messages.getValue("nosuchlang"))
    assertTrue("json" in GrammarManager.downloadedLanguages())
  }

  @Test
  fun copyCountsOnlyChangedFilesAndFailsToZero(@TempDir dir: Path) {
    val from = Files.createDirectories(dir.resolve("from"))
    val to = dir.resolve("to")
    Files.writeString(from.resolve("libtree_sitter_a.so"), "a")
    Files.writeString(from.resolve("libtree_sitter_b.so"), "b")
    // The sub directory is not a grammar file, so the first copy counts only the two libraries.
    Files.createDirectories(from.resolve("sub"))
    assertEquals(2, GrammarManager.copyGrammars(from, to))
    // Unchanged files count nothing; after b changes, only b counts.
    assertEquals(0, GrammarManager.copyGrammars(from, to))
    Files.writeString(from.resolve("libtree_sitter_b.so"), "b2")
    assertEquals(1, GrammarManager.copyGrammars(from, to))
    assertEquals(setOf("libtree_sitter_a.so", "libtree_sitter_b.so"), names(to))
    // A missing source directory gives 0 instead of throwing.
    assertEquals(0, GrammarManager.copyGrammars(dir.resolve("none"), to))
    // A destination that is a file fails: printed, counted as nothing.
    assertEquals(0, GrammarManager.copyGrammars(from, to.resolve("libtree_sitter_a.so")))
  }

  @Test
  fun bundledCopyGoesIntoTheCacheAndReloadsIt(@TempDir dir: Path) {
    // System.mapLibraryName gives the platform's library file name, such as
    // libtree_sitter_terraform.so on Linux.
    val lib = dir.resolve(System.mapLibraryName("tree_sitter_terraform"))
    // Precondition: terraform must be missing before the bundled copy.
    assertTrue("terraform" in GrammarManager.missingGrammarMessages(listOf("terraform")))
    Files.writeString(lib, "not a real library")
    try {
      // The first copy counts the one new file, and the second counts nothing because the file is
      // unchanged.
      assertEquals(1, GrammarManager.copyBundledGrammars(dir))
      assertEquals(0, GrammarManager.copyBundledGrammars(dir))
      assertEquals(emptyMap<String, String>(), GrammarManager.missingGrammarMessages(listOf("terraform")))
    } finally {
      // Removes the copied file from the shared cache, so later tests see terraform as missing
      // again.
      Files.deleteIfExists(cache.resolve(lib.fileName))
      // Any copy reloads the cached names, so terraform counts as missing again.
      GrammarManager.copyGrammars(dir, dir.resolve("out"))
    }
    assertTrue("terraform" in GrammarManager.missingGrammarMessages(listOf("terraform")))
  }
}
