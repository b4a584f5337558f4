/*
 * Checks SourceUsageResolver on a Java sample and short snippets in other languages. It covers the
 * usage kind of each place, the member at a place, the offsets of a name, a file's package, and
 * the module path of an import at a place. Places are 0-based lines and characters, so
 * UsagePlace(6, 10) points at help in "        h.help(count);". Import paths join segments with /,
 * map relative forms to ./ and ../, and give null for a type name, an alias or a place off the
 * module path.
 */
package app.parse

import com.altatix.sourceparser.usage.MemberPlace
import com.altatix.sourceparser.usage.UsageKind.CALL
import com.altatix.sourceparser.usage.UsageKind.DECLARATION
import com.altatix.sourceparser.usage.UsageKind.IMPORT
import com.altatix.sourceparser.usage.UsageKind.NEW
import com.altatix.sourceparser.usage.UsageKind.REFERENCE
import com.altatix.sourceparser.usage.UsageKind.TYPE
import com.altatix.sourceparser.usage.UsageKind.WRITE
import com.altatix.sourceparser.usage.UsagePlace
import com.altatix.sourceparser.usage.UsageSite
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SourceUsageResolverTest {
    private val java = """
        package com.example.app;
        import com.example.util.Helper;
        class Foo {
            private int count;
            void run(Helper h) {
                Helper x = new Helper();
                h.help(count);
                count = 3;
                // help
                String s = "help";
            }
        }
    """.trimIndent()

    private fun kinds(path: String, source: String, vararg places: Pair<Int, Int>) =
        SourceUsageResolver.classifyUsages(path, source, places.map { UsagePlace(it.first, it.second) }).map { it.kind }

    private fun importPath(path: String, source: String, line: Int, character: Int) =
        SourceUsageResolver.importPathAt(path, source, UsagePlace(line, character))

    @Test
    fun classifyUsagesGivesTheKindOfEachPlaceInOrder() {
        // The places in order point at: the help call, Helper after new, Helper in the import, the
        // count field, count being assigned, the Helper type of x, help in a comment, help in a
        // string, run and the closing line.
        val places = listOf(6 to 10, 5 to 23, 1 to 25, 3 to 16, 7 to 8, 5 to 8, 8 to 12, 9 to 21, 4 to 9, 11 to 1)
        val sites = SourceUsageResolver.classifyUsages("Foo.java", java, places.map { UsagePlace(it.first, it.second) })
        // Results follow the order of the given places, not their position in the source.
        assertEquals(listOf(CALL, NEW, IMPORT, DECLARATION, WRITE, TYPE, REFERENCE, REFERENCE, DECLARATION, REFERENCE), sites.map { it.kind })
        assertEquals(UsageSite(CALL, "Foo.run", "        h.help(count);", "help", 7), sites[0])
        assertEquals(UsageSite(NEW, "Foo.run", "        Helper x = new Helper();", "Helper", 6), sites[1])
        // The declaration carries its name, while the write has neither a name nor a call line.
        assertEquals(listOf("count", null, null), listOf(sites[3].name, sites[4].name, sites[4].callLine))
        // a file of no known language
        assertEquals(listOf(UsageSite(REFERENCE, null, "        h.help(count);")),
            SourceUsageResolver.classifyUsages("Foo.txt", java, listOf(UsagePlace(6, 10))))
        // The parameter a of the C function make has make as its container.
        assertEquals("make", SourceUsageResolver.classifyUsages("a.c", "int make(int a) {\n    g(a);\n}\n", listOf(UsagePlace(1, 4)))[0].container)
        assertEquals("h", SourceUsageResolver.classifyUsages("a.js", "const h = x => k(x);\n", listOf(UsagePlace(0, 15)))[0].container)
        // Place 17 is the a in the arrow body, whose container is the const name f.
        assertEquals("f", SourceUsageResolver.classifyUsages("a.js", "const f = (a) => a;\n", listOf(UsagePlace(0, 17)))[0].container)
        // a variable declaration declares its name, not its type or its initializer
        assertEquals(listOf(DECLARATION, REFERENCE, DECLARATION, REFERENCE),
            kinds("A.kt", "class A(val x: Int = y) {\n  val z = w\n}\n", 0 to 12, 0 to 21, 1 to 6, 1 to 10))
        assertEquals(listOf(DECLARATION, REFERENCE), kinds("a.swift", "let x = y\n", 0 to 4, 0 to 8))
        // In C#, the local's type Foo is classed as a reference, not as a type.
        assertEquals(listOf(REFERENCE, DECLARATION, REFERENCE), kinds("a.cs", "class C { void M() { Foo foo = bar; } }\n", 0 to 21, 0 to 25, 0 to 31))
    }

    @Test
    fun memberAtGivesTheNameItsQualifierAndWhetherItIsDeclared() {
        fun at(line: Int, character: Int) = SourceUsageResolver.memberAt("Foo.java", java, UsagePlace(line, character))
        // help is qualified by h and not declared here, while count is declared and takes its
        // class Foo as its qualifier.
        assertEquals(MemberPlace("help", "h", false), at(6, 10))
        assertEquals(MemberPlace("count", "Foo", true), at(3, 16))
        assertEquals("Helper", SourceUsageResolver.memberNameAt("Foo.java", java, UsagePlace(5, 23)))
        // a comment, a string, a keyword
        assertNull(at(8, 12))
        assertNull(at(9, 21))
        assertNull(at(4, 5))
    }

    @Test
    fun findOffsetsGivesTheStartBytesOfMatchingNames() {
        val source = "class W {\n    int count;\n    void m(W o) { o.count = count; }\n}\n"
        assertEquals(listOf(18, 45, 53), SourceUsageResolver.findOffsets("W.java", source, "count", null, null))
        // an occurrence qualified by another owner is dropped; one with no owner found is kept
        assertEquals(listOf(18, 53), SourceUsageResolver.findOffsets("W.java", source, "count", "other", null))
        // the declaration inside the range is left out
        assertEquals(listOf(45, 53), SourceUsageResolver.findOffsets("W.java", source, "count", null, 10..20))
        assertEquals(emptyList<Int>(), SourceUsageResolver.findOffsets("W.java", source, "absent", null, null))
    }

    @Test
    fun packageNameReadsKotlinAndJavaFiles() {
        assertEquals("com.example.app", SourceUsageResolver.packageName("Foo.java", java))
        assertEquals("org.acme.kt", SourceUsageResolver.packageName("a.kt", "package org.acme.kt\n\nfun f() {}\n"))
        // A Python file has no package, so the result is null.
        assertNull(SourceUsageResolver.packageName("a.py", "import os\n"))
    }

    @Test
    fun importPathAtJoinsTheSegmentsUpToThePlace() {
        // Place 12 of "import com.example.util.Helper;" lies in example, so the segments up to it
        // give com/example.
        assertEquals("com/example", importPath("Foo.java", java, 1, 12))
        assertEquals("com/example/app", importPath("Foo.java", java, 0, 21))
        assertEquals("a/b", importPath("a.py", "import a.b.c\n", 0, 9))
        // The crate prefix is kept and marked with a colon.
        assertEquals("crate:net/http", importPath("a.rs", "use crate::net::http::Client;\n", 0, 17))
        // A place on the scope gives the scope together with its package, @scope/pkg.
        assertEquals("@scope/pkg", importPath("a.ts", "import { a } from \"@scope/pkg/sub\";\n", 0, 20))
        // Place 27 falls in fp, after lodash at 19 to 24.
        assertEquals("lodash/fp", importPath("a.js", "const d = require(\"lodash/fp/map\");\n", 0, 27))
        val go = "package main\n\nimport h \"net/http/httputil\"\n"
        assertEquals("net/http", importPath("a.go", go, 2, 15))
        // A place on the package name main gives the current directory.
        assertEquals(".", importPath("a.go", go, 0, 9))
        // Place 7 is the alias h, which gives no module.
        assertNull(importPath("a.go", go, 2, 7))
        assertEquals("sys", importPath("a.c", "#include <sys/types.h>\n", 0, 10))
        // Place 15 lies in types.h, the included file, which gives no module.
        assertNull(importPath("a.c", "#include <sys/types.h>\n", 0, 15))
        // imports inside an export, a namespace or a package block
        assertEquals("./pages", importPath("a.ts", "export const P = lazy(() => import(\"./pages/P\"));\n", 0, 38))
        assertEquals("System/Text", importPath("a.cs", "namespace App {\n    using System.Text;\n}\n", 1, 17))
        assertEquals("App/Util", importPath("a.php", "<?php\nnamespace App {\n    use App\\Util\\Helper;\n}\n", 2, 13))
        assertEquals("scala/util", importPath("a.scala", "package acme {\n  import scala.util.Try\n}\n", 1, 15))
    }

    @Test
    fun writeTargetsAreTheLastNameOfTheAssignedSide() {
        val source = "class W {\n    void m(W o) {\n        o.field.inner = 2;\n        i++;\n        arr[0] = 3;\n    }\n}\n"
        // In o.field.inner = 2 only inner is written, and field and o are read; i++ writes i, and
        // arr[0] = 3 only reads arr.
        assertEquals(listOf(WRITE, REFERENCE, REFERENCE, WRITE, REFERENCE), kinds("W.java", source, 2 to 16, 2 to 10, 2 to 8, 3 to 8, 4 to 8))
        val python = "class P:\n    def f(self):\n        self.v += 1\n        w = 2\n"
        // In self.v += 1, v is written and self is read.
        assertEquals(listOf(WRITE, REFERENCE, WRITE), kinds("a.py", python, 2 to 13, 2 to 8, 3 to 8))
        assertEquals(listOf(WRITE), kinds("a.kt", "fun f() {\n    q = 2\n}\n", 1 to 4))
    }

    @Test
    fun theCalleeIsCalledAndItsReceiverIsNot() {
        val source = "class W {\n    void m() {\n        a.b.c(d.e);\n        super.m(x);\n    }\n}\n"
        // Only the name being called is a CALL; a at 8, b at 10, the argument part e at 16 and the
        // x passed to super.m are references.
        assertEquals(listOf(CALL, REFERENCE, REFERENCE, REFERENCE, CALL, REFERENCE), kinds("W.java", source, 2 to 12, 2 to 10, 2 to 8, 2 to 16, 3 to 14, 3 to 16))
        // a callee spelled like a type constructs in Python and Kotlin
        assertEquals(listOf(NEW, CALL), kinds("a.py", "w = Widget(1)\nw.paint()\n", 0 to 5, 1 to 3))
        assertEquals(listOf(NEW, CALL), kinds("a.kt", "fun f() {\n    val w = Widget(1)\n    w.paint()\n}\n", 1 to 13, 2 to 7))
    }

    @Test
    fun relativePathsAreResolvedAgainstTheFile() {
        val python = "from ..pkg.sub import thing\nfrom . import other\n"
        // The places fall on the two dots, pkg, sub, the imported name thing, and the lone dot of
        // the second line.
        assertEquals(listOf("..", "../pkg", "../pkg/sub", null, "."), listOf(0 to 6, 0 to 8, 0 to 12, 0 to 23, 1 to 5).map { importPath("a.py", python, it.first, it.second) })
        val rust = "use self::util;\nuse super::super::cfg::Opts;\nmod helper;\nmod inline { }\n"
        // self gives ./, each super adds ../, a mod declaration gives ./helper, and an inline mod
        // with a body gives null.
        assertEquals(listOf("./util", "../..", "../../cfg", "./helper", null), listOf(0 to 11, 1 to 12, 1 to 19, 2 to 6, 3 to 6).map { importPath("a.rs", rust, it.first, it.second) })
        // A quoted include is resolved against the file, while an angle-bracket include is not.
        assertEquals("./util/inner", importPath("a.c", "#include \"util/inner/x.h\"\n", 0, 16))
        assertEquals("./lib", importPath("a.ts", "import b from \"./lib/util/b\";\n", 0, 17))
        // require_relative resolves against the file.
        assertEquals("./lib", importPath("a.rb", "require_relative \"lib/util\"\n", 0, 19))
    }

    @Test
    fun anUppercaseLastSegmentNamesATypeAndAnAliasIsNoModule() {
        // Place 25 is inside Helper, an uppercase last segment, so it names a type and gives null.
        assertNull(importPath("Foo.java", java, 1, 25))
        assertNull(importPath("a.rs", "use crate::net::http::Client;\n", 0, 23))
        // The lowercase hash_map at 35 inside the braces is a module, while HashMap at 27 is a
        // type.
        assertEquals("std/collections/hash_map", importPath("a.rs", "use std::collections::{HashMap, hash_map};\n", 0, 35))
        assertNull(importPath("a.rs", "use std::collections::{HashMap, hash_map};\n", 0, 27))
        // Foundation is a single segment and still gives a module, even though it is uppercase.
        assertEquals("Foundation", importPath("a.swift", "import Foundation\n", 0, 8))
        val csharp = "using Alias = System.Text;\n"
        // The alias at 7 gives null, and System.Text at 21 gives System/Text.
        assertEquals(listOf(null, "System/Text"), listOf(7, 21).map { importPath("a.cs", csharp, 0, it) })
        // Place 19 is the alias osp, which gives null.
        assertNull(importPath("a.py", "import os.path as osp\n", 0, 19))
    }
}
