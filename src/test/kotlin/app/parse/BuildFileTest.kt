/*
 * Tests the build-file readers that work on SourceParser output: Bazel rules, MODULE files and
 * executable rule names from Starlark, then Make targets and assignments, just recipes and nox
 * sessions from Python. Most groups have a helper that trims the snippet's indentation and parses
 * it under a language name. Each test compares the result with the exact expected records, whose
 * lines are 1-based.
 */
package app.parse

import com.altatix.sourceparser.bazel.BazelDep
import com.altatix.sourceparser.bazel.BuildRule
import com.altatix.sourceparser.bazel.ModuleFile
import com.altatix.sourceparser.bazel.StarlarkString
import com.altatix.sourceparser.just.JustRecipe
import com.altatix.sourceparser.make.MakeAssignment
import com.altatix.sourceparser.make.MakeTarget
import com.altatix.sourceparser.nox.NoxSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BuildFileTest {
    private fun starlark(text: String) = SourceParser.parse("starlark", text.trimIndent())

    @Test
    fun extractsBazelRules() {
        val rules = BazelRuleExtractor.extractRules(starlark("""
            load("@rules_cc//cc:defs.bzl", "cc_library")
            package(default_visibility = ["//visibility:public"])
            cc_library(
                name = "core",
                srcs = ["a.cc"] + glob(["*.h"]) + ["b.cc"],
                visibility = "//x",
                linkstatic = True,
            )
            cc_binary(srcs = ["main.cc"])
        """))
        assertEquals(listOf(BuildRule("cc_library", "core", 3,
            mapOf("srcs" to listOf(StarlarkString("a.cc", 5), StarlarkString("b.cc", 5))),
            mapOf("visibility" to "//x"))), rules)
    }

    @Test
    fun bazelRulesKeepFirstNameAndReadAssignedCalls() {
        val rules = BazelRuleExtractor.extractRules(starlark("""
            t = cc_test(name = "t", deps = [], size = "small")
            cc_library(name = "t", srcs = ["dup.cc"])
            cc_library(name = "")
            if True:
                cc_library(name = "nested")
        """))
        // The assigned cc_test counts. The second rule named t is dropped, an empty name gives no
        // rule, and the call nested under if is not read. deps, an empty list, is left out of the
        // list map.
        assertEquals(listOf(BuildRule("cc_test", "t", 1, emptyMap(), mapOf("size" to "small"))), rules)
    }

    @Test
    fun parsesModuleFile() {
        val module = ModuleFile.parse(starlark("""
            module(name = "demo", version = "1.2.3")
            bazel_dep(name = "rules_cc", version = "0.0.9")
            bazel_dep(name = "googletest", version = "", dev_dependency = True)
            bazel_dep(name = "", version = "1")
            module(name = "other")
        """))
        // Only the first module call counts, so other is ignored. An empty version becomes null
        // and a dep with an empty name is dropped; the last field is the dep's line.
        assertEquals(ModuleFile("demo", "1.2.3", listOf(
            BazelDep("rules_cc", "0.0.9", false, 2),
            BazelDep("googletest", null, true, 3),
        )), module)
    }

    @Test
    fun collectsExecutableRuleNames() {
        val names = RuleAssignmentScanner.collectRuleNames(starlark("""
            def _impl(ctx):
                pass
            my_binary = rule(implementation = _impl, executable = True)
            my_lib = rule(implementation = _impl)
            my_flag = rule(implementation = _impl, executable = x)
            ns.attr = rule(executable = True)
            other = macro(executable = True)
            my_binary = rule(executable = True)
        """))
        // Only a plain name assigned rule(...) with executable = True qualifies. A non-literal
        // flag, no flag, an attribute target and a macro call are all left out, and the repeated
        // my_binary appears once.
        assertEquals(setOf("my_binary"), names)
    }

    /**
     * This helper skips trimIndent because Make recipe lines must start with a tab, so the
     * snippets spell out \n and \t.
     */
    private fun make(text: String) = MakeTargetExtractor.toMakeTargets(SourceParser.parse("make", text))

    @Test
    fun extractsMakeTargets() {
        val targets = make(".PHONY: all\n\n# Build it\nall: app lib.o \$(EXTRA)\n\t\$(CC) -o app\n\t@echo done\n\n" +
            "%.o: %.c\n\t\$(CC) -c \$<\n\n\$(OUT): x\n\ttouch \$@\n")
        // all takes the comment right above it as its note and its commands without the tab. The
        // variable prerequisite is dropped, and .PHONY, the %.o pattern rule and the $(OUT) target
        // give no targets.
        assertEquals(listOf(MakeTarget("all", 4, listOf("\$(CC) -o app", "@echo done"), "Build it", listOf("app", "lib.o"))), targets)
    }

    @Test
    fun makeTargetsShareRuleAndTakeOwnCommentOnly() {
        val targets = make("# far\n\na b: c | d ## own\n\techo ab\n")
        // One rule naming two targets yields two records that share line, commands and
        // prerequisites. The ## comment on the rule line is the note, and the order-only d follows
        // c.
        assertEquals(listOf(
            MakeTarget("a", 3, listOf("echo ab"), "own", listOf("c", "d")),
            MakeTarget("b", 3, listOf("echo ab"), "own", listOf("c", "d")),
        ), targets)
        // A comment separated from the rule by a blank line is no note.
        assertEquals(null, make("# far\n\nx: y\n\ttrue\n").single().note)
    }

    @Test
    fun parsesMakeAssignments() {
        val assignments = AssignmentExtractor.parseAssignments(
            "CC ?= gcc\nCFLAGS := -O2 \\\n\t-g\nFILES != ls\nOUT = bin\n")
        assertEquals(listOf(
            MakeAssignment("CC", "?=", listOf("gcc"), 1),
            MakeAssignment("CFLAGS", ":=", listOf("-O2", "-g"), 2),
            MakeAssignment("FILES", "!=", listOf("ls"), 4),
            MakeAssignment("OUT", "=", listOf("bin"), 5),
        ), assignments)
    }

    @Test
    fun makeAssignmentsInsideConditionalsKeepTheirLines() {
        val assignments = AssignmentExtractor.parseAssignments(
            "ifdef DEBUG\nA = 1\nelse\nB += 2\nendif\nC ::= 3\n")
        assertEquals(listOf("A" to 2, "B" to 4, "C" to 6), assignments.map { it.name to it.line })
        assertEquals(listOf("=", "+=", "::="), assignments.map { it.operator })
        // every opening directive is blanked too, so indented assignments below it are read
        val indented = AssignmentExtractor.parseAssignments("ifeq (\$(OS),Windows_NT)\n\tEXT = .exe\nelse\n\tEXT =\nendif\n")
        assertEquals(listOf(2, 4), indented.map { it.line })
    }

    private fun just(text: String) = RecipeExtractor.extractRecipes(SourceParser.parse("just", text.trimIndent()))

    @Test
    fun extractsJustRecipes() {
        val recipes = just("""
            set shell := ["bash", "-c"]

            # Build the app
            build target mode="debug":
                cargo build {{target}}
                echo built

            [private]
            secret:
                echo hidden

            _helper:
                echo helper
        """)
        // Only build is returned: set, the [private] recipe and _helper give none. Its parameters
        // list only target, because mode has a default.
        assertEquals(listOf(JustRecipe("build", 4, listOf("cargo build {{target}}", "echo built"), "Build the app", listOf("target"))), recipes)
    }

    @Test
    fun justDocAttributeWinsAndParametersNeedNoDefault() {
        val recipes = just("""
            # comment
            [doc("Run the tests")]
            test +files *rest:
                cargo test {{files}}

            # not right above

            lint ${'$'}level:
                cargo clippy
        """)
        // The doc attribute beats the comment above it, and the line is the header's, 3. +files is
        // listed without its sign, *rest is left out and $level becomes level.
        assertEquals(listOf(
            JustRecipe("test", 3, listOf("cargo test {{files}}"), "Run the tests", listOf("files")),
            JustRecipe("lint", 8, listOf("cargo clippy"), null, listOf("level")),
        ), recipes)
    }

    private fun nox(text: String) = NoxSessionExtractor.extractSessions(SourceParser.parse("python", text.trimIndent()))

    @Test
    fun extractsNoxSessions() {
        val sessions = nox("""
            import nox

            @nox.session
            def tests(session):
                ""${'"'}
                Run the tests.

                More text.""${'"'}
                session.run("pytest")

            @nox.session(name="lint-all", default=False, python=["3.12"])
            def lint(session):
                session.run("ruff")

            @nox.session
            class NotASession:
                pass
        """)
        // Each line is the decorator's line, 3 and 11. A docstring yields its first line only,
        // name= renames the session, default=False clears the flag, and a decorated class is no
        // session.
        assertEquals(listOf(NoxSession("tests", 3, "Run the tests.", true), NoxSession("lint-all", 11, null, false)), sessions)
    }

    @Test
    fun noxDecoratorForms() {
        val sessions = nox("""
            @session
            def bare(s): pass

            @nox_uv.session(name=NAME, default=True)
            def uv(s):
                "One line."

            @other.session
            def nope(s): pass

            @helper
            @nox_poetry.session()
            def poetry(s): pass
        """)
        // A bare session, nox_uv and nox_poetry count, but other.session does not. The non-literal
        // name=NAME keeps the function name, and below @helper the line is the session
        // decorator's, 12.
        assertEquals(listOf(
            NoxSession("bare", 1, null, true),
            NoxSession("uv", 4, "One line.", true),
            NoxSession("poetry", 12, null, true),
        ), sessions)
    }
}
