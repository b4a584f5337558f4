/*
 * Tests DeclarationFinder, which finds the declaration around a zero-based line and column or the
 * named member of the nearest type. It also tests LanguageResolver, which ranks candidate
 * languages by the errors their strict parses contain. The expected results use 1-based lines and
 * cover start lines pulled up over comments and annotations, member signatures, nested Python
 * functions, overloads, C declarators and an explicit language that overrides the path.
 */
package app.parse

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.usage.UsagePlace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DeclarationFinderTest {
    private val java = """
        package p;

        public class Foo {
            @Deprecated
            private int count;

            public void run() {
                count = 1;
            }
        }

        class Bar {
        }
    """.trimIndent()

    @Test
    fun findDeclarationGivesTheInnermostDeclarationAroundThePlace() {
        val inMethod = DeclarationFinder.findDeclaration("Foo.java", java, UsagePlace(7, 10), null)!!
        assertEquals(listOf("run", "method_declaration", 7, 7, 9, false), listOf(inMethod.name, inMethod.kind, inMethod.startLine, inMethod.nameLine, inMethod.endLine, inMethod.isType))

        val field = DeclarationFinder.findDeclaration("Foo.java", java, UsagePlace(4, 17), null)!!
        assertEquals(listOf("count", 4, 5), listOf(field.name, field.startLine, field.nameLine))

        val type = DeclarationFinder.findDeclaration("Foo.java", java, UsagePlace(2, 14), null)!!
        assertEquals(listOf("Foo", true, 3, 10), listOf(type.name, type.isType, type.startLine, type.endLine))
        // Each member's signature is the first line of its text, so for count it is the
        // annotation.
        assertEquals(
            listOf("count/field_declaration/4/@Deprecated", "run/method_declaration/7/public void run() {"),
            type.members.map { "${it.name}/${it.kind}/${it.line}/${it.signature}" },
        )

        // a blank line between types, a place past the end, an unknown language
        assertNull(DeclarationFinder.findDeclaration("Foo.java", java, UsagePlace(10, 0), null))
        assertNull(DeclarationFinder.findDeclaration("Foo.java", java, UsagePlace(40, 0), null))
        assertNull(DeclarationFinder.findDeclaration("Foo.unknown", java, UsagePlace(7, 10), null))
        // a declaration right below another starts on its own line
        assertEquals(3, DeclarationFinder.findDeclaration("A.java", "class A {\n  int a;\n  int b;\n}", UsagePlace(2, 7), null)?.startLine)
        // an explicit language wins over the path
        assertEquals("run", DeclarationFinder.findDeclaration("Foo.unknown", java, UsagePlace(7, 10), Language.JAVA)?.name)
    }

    @Test
    fun findDeclarationNamedGivesTheMemberOfTheNearestType() {
        // A lookup from inside run finds count as a member of Foo, the type around the place.
        val field = DeclarationFinder.findDeclarationNamed("Foo.java", java, UsagePlace(7, 10), "count", null)!!
        assertEquals(listOf("count", "field_declaration", 4), listOf(field.name, field.kind, field.startLine))
        assertNull(DeclarationFinder.findDeclarationNamed("Foo.java", java, UsagePlace(7, 10), "missing", null))
        assertNull(DeclarationFinder.findDeclarationNamed("Foo.java", java, UsagePlace(0, 0), "count", null))
    }

    @Test
    fun pickBestLanguagePicksTheCandidateWithFewestErrors() {
        val header = "class Widget {\npublic:\n    int size() const;\n};\n"
        // As checked below, the C parse of this header has one error, so C++ wins.
        assertEquals(Language.CPP, LanguageResolver.pickBestLanguage(header, listOf(Language.C, Language.CPP)))
        // zero or one candidate is returned as it is
        assertEquals(Language.C, LanguageResolver.pickBestLanguage(header, listOf(Language.C)))
        // An empty candidate list gives null.
        assertNull(LanguageResolver.pickBestLanguage(header, emptyList()))
    }

    @Test
    fun countErrorsCountsErrorAndMissingNodes() {
        assertEquals(0, LanguageResolver.countErrors(SourceParser.parseStrict("java", "class A { void f() { int x = 1; } }")))
        // the missing `;` is a missing node, not an ERROR node
        assertEquals(1, LanguageResolver.countErrors(SourceParser.parseStrict("java", "class A { void f() { int x = 1 } }")))
        // This is the same header parsed as C.
        assertEquals(1, LanguageResolver.countErrors(SourceParser.parseStrict("c", "class Widget {\npublic:\n    int size() const;\n};\n")))
    }

    @Test
    fun startLineIsPulledUpOverAdjacentCommentsAndAnnotationsOnly() {
        val adj = """
            class Adj {
                int a;
                int b;
                void m() {
                }
                // doc of n
                @Override
                void n() {}
            }
        """.trimIndent()
        fun start(line: Int) = DeclarationFinder.findDeclaration("Adj.java", adj, UsagePlace(line, 9), null)!!.startLine
        assertEquals(3, start(2))
        assertEquals(6, start(7))

        val rust = "struct A;\n/// doc\n#[derive(Debug)]\nstruct B { x: i32 }\nfn f() {}\nfn g() {}\n"
        fun rustStart(line: Int) = DeclarationFinder.findDeclaration("a.rs", rust, UsagePlace(line, 7), null)!!.startLine
        assertEquals(2, rustStart(3))
        // fn g is not pulled up over fn f directly above it.
        assertEquals(6, rustStart(5))
    }

    @Test
    fun nestedFunctionsAreNotMembersAndDecoratedOnesKeepTheirName() {
        val python = """
            class Foo:
                def run(self, y):
                    def inner():
                        return y
                    return inner()

                @staticmethod
                def helper():
                    pass
        """.trimIndent()
        val type = DeclarationFinder.findDeclaration("foo.py", python, UsagePlace(0, 7), null)!!
        // inner is nested in run, so it is no member, and helper's line is its decorator's, 7.
        assertEquals(listOf("run/2", "helper/7"), type.members.map { "${it.name}/${it.line}" })
        assertEquals("inner", DeclarationFinder.findDeclaration("foo.py", python, UsagePlace(3, 16), null)?.name)
        assertEquals(listOf("helper", 7, 8), DeclarationFinder.findDeclaration("foo.py", python, UsagePlace(8, 8), null)!!.let { listOf(it.name, it.startLine, it.nameLine) })
        assertEquals(7, DeclarationFinder.findDeclarationNamed("foo.py", python, UsagePlace(3, 16), "helper", null)?.startLine)
        // A named lookup checks only the members of the nearest type, so the nested inner is not
        // found.
        assertNull(DeclarationFinder.findDeclarationNamed("foo.py", python, UsagePlace(3, 16), "inner", null))
    }

    @Test
    fun tiesGoToTheFirst() {
        val overloads = "class U {\n    int m(String a) { return 1; }\n    int m(int b) { return b; }\n}\n"
        assertEquals(2, DeclarationFinder.findDeclarationNamed("U.java", overloads, UsagePlace(0, 7), "m", null)?.startLine)
        // neither language parses this cleanly, and both find two errors
        val junk = "class { def ) ( % x = = ;;\n"
        assertEquals(Language.PYTHON, LanguageResolver.pickBestLanguage(junk, listOf(Language.PYTHON, Language.JAVA)))
        // With equal error counts, the candidate listed first wins.
        assertEquals(Language.JAVA, LanguageResolver.pickBestLanguage(junk, listOf(Language.JAVA, Language.PYTHON)))
    }

    @Test
    fun aCFunctionIsNamedByItsDeclarator() {
        val c = "Widget make(int a) {\n    g(a);\n}\nint Foo::bar(int z) { return z; }\n"
        // The C function is named by its declarator, make, not by its return type Widget, and
        // Foo::bar gives bar.
        assertEquals("make", DeclarationFinder.findDeclaration("a.c", c, UsagePlace(1, 4), null)?.name)
        assertEquals("bar", DeclarationFinder.findDeclaration("a.cpp", c, UsagePlace(3, 22), null)?.name)
        // a template scope qualifies the name and a C# field is named by its declarator, not by their types
        assertEquals("reset", DeclarationFinder.findDeclaration("a.cpp", "template<typename T> void Box<T>::reset() { }\n", UsagePlace(0, 43), null)?.name)
        val cs = DeclarationFinder.findDeclaration("a.cs", "class C {\n    private Foo foo;\n    List<int> xs;\n}\n", UsagePlace(0, 7), null)!!
        // The C# fields are named foo and xs, not by their types Foo and List<int>.
        assertEquals(listOf("foo", "xs"), cs.members.map { it.name })
    }
}
