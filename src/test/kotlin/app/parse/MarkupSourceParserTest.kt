/*
 * Checks SourceParser.parse on HTML, Vue and Svelte pages. Each element with an id becomes a #id
 * symbol of kind element, and script contents are parsed as JavaScript or TypeScript, with
 * positions given in the page's own lines and columns. The helpers render symbols as
 * name:kind:start-end and calls as name@line:column, with 1-based lines and 0-based columns.
 * Symbols carry the page's language, and their owner is the file name without its directory and
 * extension.
 */
package app.parse

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MarkupSourceParserTest {
  private fun ParsedSource.symbolLines() = symbols.map { "${it.name}:${it.kind}:${it.startLine}-${it.endLine}" }

  private fun ParsedSource.callPlaces() = calls.map { "${it.name}@${it.nameLine}:${it.nameColumn}" }

  @Test
  fun `a page gives its elements with ids and the symbols and calls of its scripts`() {
    val page = """
      <html><body>
      <div id="main">
        <span id="label">x</span>
        <span>no id</span>
      </div>
      <script>
      function helper() { return 1; }
      function run() {
        return helper();
      }
      </script>
      </body></html>
    """.trimIndent() + "\n"
    val result = SourceParser.parse("web/index.html", Language.HTML, page)
    assertEquals(
      listOf("#main:element:2-5", "#label:element:3-3", "helper:function:7-7", "run:function:8-10"),
      result.symbolLines(),
    )
    // web/index.html gives the owner index.
    assertEquals(listOf("index"), result.symbols.map { it.owner }.distinct())
    assertEquals(listOf("html"), result.symbols.map { it.language }.distinct())
    assertEquals(Language.HTML, result.language)
    assertEquals(listOf("helper@9:9"), result.callPlaces())
    // callerId links the call to the function that contains it.
    assertEquals(result.symbols.single { it.name == "run" }.id, result.calls.single().callerId)
    assertFalse(result.hasError)
    // A chunk's symbolName joins the owner and the symbol name, as in index.run.
    val chunks = result.chunks.map { "${it.kind}:${it.startLine}-${it.endLine}:${it.symbolName}" }
    assertTrue("element:2-5:index.#main" in chunks, chunks.toString())
    assertTrue("function:8-10:index.run" in chunks, chunks.toString())
    // An unclosed parameter list inside a script sets hasError for the whole page.
    val broken = SourceParser.parse("b.html", Language.HTML, "<p></p>\n<script>function f( {</script>\n")
    assertTrue(broken.hasError)
  }

  @Test
  fun `only untyped, JavaScript and module scripts are parsed`() {
    val page = """
      <script type="text/template">function skipped() { a(); }</script>
      <script type="text/JavaScript">function classic() { b(); }</script>
      <script type="module">function mod() { c(); }</script>
      <script type="application/json">{"k": 1}</script>
    """.trimIndent()
    val result = SourceParser.parse("p.html", Language.HTML, page)
    // The mixed-case text/JavaScript type is still accepted, while the template and JSON scripts
    // add no symbols or calls.
    assertEquals(listOf("classic", "mod"), result.symbols.map { it.name })
    assertEquals(listOf("b", "c"), result.calls.map { it.name })
    assertFalse(result.hasError)
  }

  @Test
  fun `lang ts or tsx switches the script grammar`() {
    val vue = """
      <template>
        <div id="app">{{ msg }}</div>
      </template>
      <script lang="ts">
      interface Props { msg: string }
      export function setup(p: Props): number {
        return compute(p.msg);
      }
      </script>
    """.trimIndent()
    val result = SourceParser.parse("App.vue", Language.VUE, vue)
    assertEquals(listOf("#app:element:2-2", "Props:interface:5-5", "setup:function:6-8"), result.symbolLines())
    assertEquals(listOf("compute@7:9"), result.callPlaces())
    // Symbols take the page's language, vue, and not the script grammar.
    assertEquals(listOf("vue"), result.symbols.map { it.language }.distinct())
    assertFalse(result.hasError)
    // lang="tsx" lets the script hold JSX without a syntax error.
    val tsx = "<script lang=\"tsx\">\nfunction V() { return <b>{f()}</b>; }\n</script>\n"
    assertFalse(SourceParser.parse("V.vue", Language.VUE, tsx).hasError)
    // Without the switch the type annotation is a syntax error.
    assertTrue(SourceParser.parse("P.vue", Language.VUE, vue.replace(" lang=\"ts\"", "")).hasError)
  }

  @Test
  fun `script symbols keep the page's lines and columns`() {
    // Non-ASCII text (two- and four-byte characters) before a script, and two scripts on one line.
    val page = "<p>é😀</p><script>function a() { b(); }</script><script>function b() { a(); }</script>\n" +
      "<p>ü</p>\n<script>\nfunction c() { a(); }\n</script>\n"
    // Columns count UTF-16 units: 3 for <p>, 1 for é, 2 for the emoji, 4 for </p> and 8 for
    // <script> give 18, and "function a() { " adds 15, putting b at 33.
    val result = SourceParser.parse("p.html", Language.HTML, page)
    assertEquals(listOf("a:function:1-1", "b:function:1-1", "c:function:4-4"), result.symbolLines())
    assertEquals(listOf("b@1:33", "a@1:71", "a@4:15"), result.callPlaces())
    assertFalse(result.hasError)
    val svelte = "<script>\n  import { onMount } from \"svelte\";\n  function inc() { log(1); }\n</script>\n" +
      "<button id=\"btn\" on:click={inc}>é</button>\n"
    val parsed = SourceParser.parse("B.svelte", Language.SVELTE, svelte)
    assertEquals(listOf("#btn:element:5-5", "inc:function:3-3"), parsed.symbolLines())
    assertEquals(listOf("log@3:19"), parsed.callPlaces())
    // The script's import is recorded as a type reference of kind import, with svelte as its
    // qualifier.
    assertEquals(listOf("svelte"), parsed.typeRefs.filter { it.kind == "import" }.map { it.qualifier })
  }
}
