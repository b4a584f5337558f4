package app.parse

import com.altatix.sourceparser.nox.NoxSession

/**
 * Walks the Python grammar tree and collects `@nox.session`-decorated functions.
 *
 * Only top-level decorated function definitions are read, and only the decorator forms
 * `@session`, `@nox.session` and `@nox.session(...)` (and their `nox_poetry`/`nox_uv`
 * equivalents) are recognized.
 */
object NoxSessionExtractor {

  // Objects whose `session` attribute counts as the Nox session decorator.
  private val sessionObjectNames = setOf("nox", "nox_poetry", "nox_uv")

  fun extractSessions(parseResult: ParseResult): List<NoxSession> = buildList {
    parseResult.root.children
      .filter { it.kind == "decorated_definition" }
      .forEach { decorated ->
        val definition = decorated.findChildByField("definition") ?: return@forEach
        // Decorated classes are skipped.
        if (definition.kind != "function_definition") return@forEach

        // A decorator is nox's session() call when it is the direct form or the called
        // form of one of the session objects listed above.
        val decorator = decorated.children
          .filter { it.kind == "decorator" }
          .firstOrNull { findSessionCall(parseResult, it) != null }
          ?: return@forEach
        // Matching is repeated on the chosen decorator. Only the called form has arguments, so a
        // bare `@nox.session` leaves the keywords empty and the session takes the function name
        // and default true.
        val call = findSessionCall(parseResult, decorator)?.takeIf { it.kind == "call" }
        val arguments = call?.findChildByField("arguments")?.children.orEmpty()

        // Keys are the keyword's name text; a repeated keyword keeps its last value, and a keyword
        // with no name node is keyed by its whole text.
        val keywords = arguments
          .filter { it.kind == "keyword_argument" }
          .associate { node ->
            parseResult.textOf(node.findChildByField("name") ?: node).trim() to
              node.findChildByField("value")
          }

        // session(name="x") overrides the function name; a name that is not a plain
        // string literal falls back to the function name.
        val name = keywords["name"]
          ?.let { stringLiteralValue(parseResult, it) }
          ?: definition.findChildByField("name")?.let(parseResult::textOf)
          ?: return@forEach

        // nox enables a session by default; only a literal False opts it out.
        val isDefault = keywords["default"]?.let { parseResult.textOf(it).trim() } != "False"

        add(
          NoxSession(
            name,
            decorator.startLine,
            docstringSummary(parseResult, definition),
            isDefault,
          )
        )
      }
  }

  // The callee expression of a decorator when it names a Nox session object's
  // `.session`, else null. Both decorator forms are recognized: the direct attribute
  // itself (`@nox.session`) and the called attribute (`@nox.session(...)`).
  private fun findSessionCall(parseResult: ParseResult, node: SyntaxNode): SyntaxNode? {
    val callable = node.children.firstOrNull { !it.isExtra } ?: return null
    val expression = if (callable.kind == "call") callable.findChildByField("function") else callable
    val function = expression ?: return null
    val matches = when (function.kind) {
      // Bare `session`.
      "identifier" -> parseResult.textOf(function) == "session"
      "attribute" -> {
        val session = function.findChildByField("attribute") ?: return null
        parseResult.textOf(session) == "session" &&
          (function.findChildByField("object")
            ?.let(parseResult::textOf)?.let { it in sessionObjectNames } ?: false)
      }
      else -> false
    }
    // For `@nox.session(...)` this is the call node, whose arguments the caller reads; otherwise
    // it is the identifier or attribute itself.
    return callable.takeIf { matches }
  }

  // The text of the first string_content child when the value is a string literal without
  // interpolation ("" when it has none), else null.
  private fun stringLiteralValue(parseResult: ParseResult, node: SyntaxNode): String? {
    if (node.kind != "string") return null
    // An f-string's text depends on runtime values, so it never counts as a literal name or
    // docstring.
    if (node.children.any { it.kind == "interpolation" }) return null
    // An empty literal has no string_content child and yields "" rather than null, so `name=""`
    // gives an empty name instead of the function name.
    return node.children
      .firstOrNull { it.kind == "string_content" }
      ?.let(parseResult::textOf)
      ?: ""
  }

  // First non-blank line of the function docstring - the body's first statement is the
  // docstring.
  private fun docstringSummary(parseResult: ParseResult, function: SyntaxNode): String? {
    val body = function.findChildByField("body") ?: return null
    val first = body.children.firstOrNull { !it.isExtra } ?: return null
    val expression = if (first.kind == "expression_statement") {
      first.children.singleOrNull() ?: return null
    } else {
      first
    }
    if (expression.kind != "string") return null
    // A docstring with only blank lines gives null.
    return stringLiteralValue(parseResult, expression)
      ?.lineSequence()
      ?.map(String::trim)
      ?.firstOrNull { it.isNotEmpty() }
  }
}
