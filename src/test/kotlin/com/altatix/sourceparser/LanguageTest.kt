/*
 * Checks how Language resolves a path, id or extension, which variable-builtin captures it reports
 * as instances, and how HighlightNames caches the names it collects. The Language checks compare
 * pure lookups against fixed tables. The cache test runs collectNames twice over one shared map,
 * first with a query parser that fails on one query, then with one that parses all.
 */
package com.altatix.sourceparser

import app.parse.HighlightNames
import app.parse.SourceParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.ConcurrentHashMap

class LanguageTest {
  @Test
  fun fromPathByNameThenStemThenExtensionThenHeaderContent() {
    // The test expects an @interface body to make a .h file OBJC, namespace or std:: to make it
    // CPP, and plain C declarations to make it C.
    val headers = mapOf(
      "a.h" to "#include <x.h>\n@interface A : NSObject\n@end\n",
      "b.h" to "namespace n {\n  class B;\n}\n",
      "c.H" to "std::string f();\n",
      "d.h" to "int f(void);\n",
    )
    // Names match case-sensitively (MAKEFILE gives null), while extensions ignore case (Foo.JAVA,
    // x.HPP).
    val expected = mapOf(
      "dir/Makefile" to Language.MAKE, "GNUmakefile" to Language.MAKE, "Makefile.am" to Language.MAKE,
      "Dockerfile" to Language.DOCKERFILE, "Containerfile.dev" to Language.DOCKERFILE,
      "MAKEFILE" to null, "README" to null, ".bashrc" to null, "a.tar.gz" to null,
      "src/Foo.JAVA" to Language.JAVA, "lib.rs" to Language.RUST, "app.tsx" to Language.TSX, "x.HPP" to Language.CPP,
      "a.h" to Language.OBJC, "b.h" to Language.CPP, "c.H" to Language.CPP, "d.h" to Language.C,
    )
    for ((path, language) in expected) {
      // Only a header's content is read.
      assertEquals(language, Language.fromPath(path) { headers[path] ?: error("read $path") }, path)
    }
  }

  @Test
  fun extensionsIdsAndCodePaths() {
    assertEquals(Language.PYTHON, Language.fromExtension("PY"))
    assertNull(Language.fromExtension(""))
    assertEquals(Language.CSHARP, Language.fromId("csharp"))
    assertNull(Language.fromId("C#"))
    assertTrue(Language.isCodePath("src/x.h") && Language.isCodePath("a.kt"))
    // Makefile is not a code path, even though fromPath maps it to MAKE.
    assertFalse(Language.isCodePath("Makefile") || Language.isCodePath("a.json") || Language.isCodePath("README"))
  }

  @Test
  fun instancesAreTheBareVariableBuiltinCapturesOfTheFamily() {
    assertEquals(setOf("this"), Language.JAVA.instances)
    // Kotlin's `it` and `field` are captured only through predicates on simple_identifier.
    assertEquals(setOf("this_expression", "super_expression"), Language.KOTLIN.instances)
    assertEquals(emptySet<String>(), Language.PYTHON.instances)
    assertEquals(setOf("self"), Language.RUST.instances)
    // TypeScript's own query has none; JavaScript's, in the same family, has this and super.
    assertEquals(setOf("this", "super"), Language.TYPESCRIPT.instances)
  }

  @Test
  fun namesAreCachedOnlyWhenEveryQueryParsed() {
    val cache = ConcurrentHashMap<Language, Set<String>>()
    // Only bare (this) and (self) patterns tagged @variable.builtin count; the @keyword line and
    // the nested call pattern add nothing. C's names also take in the cpp query.
    val queries = mapOf("c" to "(this) @variable.builtin\n(this) @keyword\n(call (identifier)) @variable.builtin", "cpp" to "(self) @variable.builtin")
    // A null parse of the cpp query leaves only "this", and nothing may be cached from a partial
    // result.
    val failing = HighlightNames.collectNames(Language.C, cache, queries::get) { if ("self" in it) null else SourceParser.parse("query", it) }
    assertEquals(setOf("this"), failing)
    assertTrue(cache.isEmpty())
    val parsed = HighlightNames.collectNames(Language.C, cache, queries::get) { SourceParser.parse("query", it) }
    assertEquals(setOf("this", "self"), parsed)
    assertEquals(parsed, cache[Language.C])
  }
}
