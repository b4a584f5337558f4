/*
 * Turns syntax-tree nodes into NodeMatch records that hold a definition's label, an optional
 * owner, its body node and its parameter node, then reads parameter names and types from those
 * records. buildDefinition is the entry point: it first tries JavaScript-style bindings of
 * function values, then picks a rule for each grammar, and last rejects labels that fail the
 * identifier checks. extractDeclaratorName and buildJuliaDefinition handle the C-family and Julia
 * name shapes. classifyKind and extractParameters only read a NodeMatch that buildDefinition has
 * already built. All text comes from the shared source, so every node passed in must belong to
 * that parse.
 */
package app.parse

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedParameter

/**
 * Builds definition matches from syntax nodes and extracts their parameters.
 */
class SymbolExtractor(
  private val language: Language,
  private val source: ParseResult,
) {
  // Returns the match for a function-like node, or null when the node is not a
  // definition or its name is not supported.
  fun buildDefinition(node: SyntaxNode): NodeMatch? {
    // A node whose kind is not in the language's function kinds can still count as a definition,
    // but only in the JavaScript-family branch; every other language returns null here.
    if (node.kind !in language.functions) {
      // JavaScript-family languages also define functions by binding a function value to a name.
      if (language.family != "js") return null
      // The function value is looked up in the declarator or pair "value" field first, then in the
      // assignment's "right" field.
      val value =
        node.findChildByField("value") ?: node.findChildByField("right") ?: return null
      if (value.kind !in FUNCTION_NODE_TYPES) return null
      // The name is found by the binding's node kind, for example "obj.run = () => {}" gives "run"
      // from the member's property, and a pair key keeps only the text inside its quotes.
      val name =
        when (node.kind) {
          "variable_declarator" -> {
            val nameNode = node.findChildByField("name")
            if (nameNode?.kind == "identifier") source.textOf(nameNode) else null
          }
          "pair" -> node.findChildByField("key")?.let(source::textOf)?.trim('"', '\'')
          "assignment_expression" -> {
            val lhs = node.findChildByField("left")
            when {
              lhs == null -> null
              lhs.kind == "member_expression" ->
                lhs.findChildByField("property")?.let(source::textOf)
              else -> source.textOf(lhs)
            }
          }
          "public_field_definition",
          "field_definition" -> {
            val nameNode =
              node.findChildByField("name")
                ?: node.findChildByField("property")
            nameNode?.let(source::textOf)
          }
          else -> null
        }
      // A null name fails this check as well, so an unsupported binding kind or a non-identifier
      // name yields no match.
      if (name?.matches(IdentifierPatterns.identifierRegex) != true) return null
      // When the value has no body field, the whole value node stands in as the body.
      val body = value.findChildByField("body") ?: value
      // The singular "parameter" field covers a one-parameter arrow function with no parentheses,
      // which is why extractParameters accepts a lone identifier as the parameter list.
      val params =
        value.findChildByField("parameters") ?: value.findChildByField("parameter")
      return NodeMatch(node, name, null, body, params)
    }

    // Go methods carry their receiver type as owner.
    val receiverType =
      if (language == Language.GO && node.kind == "method_declaration") {
        // The owner is the first type_identifier anywhere under the receiver, so "func (s *Server)
        // Run()" gives "Server" whether or not the receiver is a pointer.
        node.findChildByField("receiver")?.descendants()?.firstOrNull { it.kind == "type_identifier" }
          ?.let { source.textOf(it) }
      } else {
        null
      }
    // A "return null" inside any branch below leaves buildDefinition at once, with no match.
    val representative: NodeMatch =
      when {
      node.kind == "init_declaration" ->
        NodeMatch(node, "init", null, findBody(node), null)
      node.kind == "deinit_declaration" ->
        NodeMatch(node, "deinit", null, findBody(node), null)
      node.kind == "secondary_constructor" ->
        NodeMatch(
          node,
          "constructor",
          null,
          findBody(node),
          node.findChildByKind("function_value_parameters"),
        )
      node.kind == "function_definition" &&
        (language == Language.C || language == Language.CPP || language == Language.OBJC) -> {
        // C-family names sit inside nested declarators, and extractDeclaratorName unwraps them
        // into a name and an optional scope owner.
        val declarator = node.findChildByField("declarator") ?: return null
        val (name, owner) = extractDeclaratorName(declarator) ?: return null
        // The parameters come from the first function_declarator under the declarator, not from
        // the definition node itself.
        val signature = declarator.descendants().firstOrNull { it.kind == "function_declarator" }
        NodeMatch(
          node,
          name,
          owner,
          node.findChildByField("body"),
          signature?.findChildByField("parameters"),
        )
      }
      node.kind == "function_declaration" && language == Language.LUA -> {
        val nameNode = node.findChildByField("name") ?: return null
        // For a dotted or colon name the field or method part becomes the label and the table part
        // becomes the owner; a plain name uses the whole name node with no owner.
        val name =
          nameNode.findChildByField("field")
            ?: nameNode.findChildByField("method")
            ?: nameNode
        NodeMatch(
          node,
          source.textOf(name),
          nameNode.findChildByField("table")?.let(source::textOf),
          findBody(node),
          findParameters(node),
        )
      }
      node.kind == "function_definition" && language == Language.R -> {
        // The function is named by the other side of its enclosing binary operator: the lhs when
        // the function is the rhs, otherwise the rhs.
        val assignment = node.parent?.takeIf { it.kind == "binary_operator" } ?: return null
        val nameNode = if (node.fieldName == "rhs") assignment.findChildByField("lhs") else assignment.findChildByField("rhs")
        val name =
          nameNode?.takeIf { it.kind in setOf("identifier", "string") }
            ?.let { source.textOf(it).trim('"', '\'', '`') }
            ?: return null
        NodeMatch(node, name, null, node.findChildByField("body"), node.findChildByField("parameters"))
      }
      (node.kind == "function_definition" || node.kind == "assignment") && language == Language.JULIA -> buildJuliaDefinition(node, receiverType) ?: return null
      // Makefile rules are named after the first word of their targets.
      node.kind == "rule" -> {
        val name = node.findChildByKind("targets")?.findChildByKind("word")?.let(source::textOf) ?: return null
        NodeMatch(node, name, null, node.findChildByKind("recipe"), null)
      }
      node.kind == "function_signature" -> {
        // When the signature is wrapped in a method_signature, the body is looked up beside the
        // wrapper, not beside the bare signature.
        val callable = node.parent?.takeIf { it.kind == "method_signature" } ?: node
        // The body is the sibling that directly follows the signature.
        val body = callable.parent?.children?.let { siblings -> siblings.getOrNull(siblings.indexOf(callable) + 1) }
          ?.takeIf { it.kind == "function_body" }
        NodeMatch(
          node,
          node.findChildByField("name")?.let(source::textOf) ?: return null,
          null,
          body,
          node.findChildByKind("formal_parameter_list"),
        )
      }
      // Objective-C methods are named by their identifier child.
      node.kind == "method_definition" && language == Language.OBJC -> {
        NodeMatch(node, node.findChildByKind("identifier")?.let(source::textOf) ?: return null, null, findBody(node), null)
      }
      else -> {
        // Kotlin names come from the simple_identifier child; other grammars take the last segment
        // of the name field.
        val name =
          if (language == Language.KOTLIN) {
            node.findChildByKind("simple_identifier")?.let(source::textOf)
          } else {
            node.findChildByField("name")?.let(::getNodeName)
          }
        NodeMatch(
          node,
          name ?: return null,
          receiverType,
          findBody(node),
          findParameters(node),
        )
      }
    }
    val label = representative.label
    // A backtick-quoted Kotlin name such as "`does work`" needs at least three characters, so a
    // lone pair of backticks is never accepted this way.
    val quotedFunction = language == Language.KOTLIN && label.length >= 3 && label.startsWith('`') && label.endsWith('`')
    // Labels that fail the identifier pattern still pass when they are quoted Kotlin names,
    // destructors starting with "~" or operator names.
    val unsupported =
      !label.matches(IdentifierPatterns.identifierRegex) &&
        !quotedFunction &&
        !label.startsWith("~") &&
        !label.startsWith("operator") &&
        // Makefile targets are also accepted when they match the reference-name pattern.
        !(language == Language.MAKE && label.matches(IdentifierPatterns.refNameRegex))
    return representative.takeUnless { unsupported }
  }

  // Looks up the body by field first, then by common body node kinds.
  private fun findBody(node: SyntaxNode): SyntaxNode? =
    node.findChildByField("body") ?: node.findChildByKind(
      "function_body",
      "block",
      "statement_block",
      "compound_statement",
      "body_statement",
      // A Kotlin secondary constructor holds its statements without a block.
      "statements",
    )

  // Looks up the parameters by field first, then by common parameter-list node kinds.
  private fun findParameters(node: SyntaxNode): SyntaxNode? =
    node.findChildByField("parameters") ?: node.findChildByKind(
      "function_value_parameters",
      "parameters",
      "formal_parameters",
      "parameter_list",
      "method_parameters",
    )

  // Walks down at most 12 declarator levels and returns the name with its optional owner scope.
  private fun extractDeclaratorName(node: SyntaxNode): Pair<String, String?>? {
    var current: SyntaxNode? = node
    repeat(12) {
      // When an earlier step found no child, current is null and the walk ends with no name.
      val declarator = current ?: return null
      when (declarator.kind) {
        "identifier", "type_identifier", "destructor_name", "operator_name", "field_identifier" ->
          return source.textOf(declarator) to null
        "qualified_identifier" -> {
          // For a qualified name the owner is the last scope segment with any template arguments
          // removed, so a scope of "ns::Box<int>" gives owner "Box".
          val name = declarator.findChildByField("name") ?: return null
          val nested =
            if (name.kind == "qualified_identifier") {
              extractDeclaratorName(name)
            } else {
              null
            }
          val scope = declarator.findChildByField("scope")?.let(source::textOf)
          val owner = scope?.substringAfterLast("::")?.substringBefore('<')
          // When the name is itself qualified, the inner result is used first and the outer owner
          // applies only when the inner one has none.
          return nested?.let { (simple, nestedOwner) -> simple to (nestedOwner ?: owner) }
            ?: (source.textOf(name) to owner)
        }
        "template_function" -> {
          // A template function is unwrapped by stepping into its name, so the next pass handles
          // the plain or qualified name.
          current = declarator.findChildByField("name")
        }
        else -> {
          // Wrapper declarators such as pointers or function declarators are peeled one level per
          // pass until a name kind is reached.
          val semantic = declarator.findChildByField("declarator")
          // Without a declarator field, fall back to the first child that is not extra
          // and is neither a parameter list nor a type qualifier.
          current = semantic ?: declarator.children.firstOrNull {
            !it.isExtra && it.kind != "parameter_list" && it.kind != "type_qualifier"
          }
        }
      }
    }
    return null
  }

  // Classifies a definition as a function, constructor or method.
  fun classifyKind(
    match: NodeMatch,
    ownerText: String,
    hasOwnerContext: Boolean,
  ): String =
    when {
      // The order of these checks matters: without owner context every match is a function, even
      // one built from a constructor node kind.
      !hasOwnerContext -> "function"
      match.node.kind in CONSTRUCTOR_NODE_TYPES -> "constructor"
      // A label equal to the owner text counts as a constructor, so a method named after its class
      // is classed as a constructor.
      match.label in language.constructors || match.label == ownerText -> "constructor"
      else -> "method"
    }

  /**
   * Returns at most 30 parameters, each with type text of at most 120 characters, in source order.
   */
  fun extractParameters(match: NodeMatch): List<ParsedParameter> {
    val parameterList = match.parameters
    val candidateNodes: List<SyntaxNode> =
      when {
        // Swift parameters are taken directly from the definition node's children.
        language == Language.SWIFT ->
          match.node.children.filter { it.kind == "parameter" }
        // With no parameter node, every language except Swift returns an empty list.
        parameterList == null -> emptyList()
        // A lone identifier is itself the only parameter.
        parameterList.kind == "identifier" -> listOf(parameterList)
        else -> parameterList.children.filter { !it.isExtra }
      }

    val out = mutableListOf<ParsedParameter>()
    for (child in candidateNodes) {
      val names =
        when {
          // A child that is itself an identifier-like node is its own single name.
          child.kind in IdentifierPatterns.identifierKinds || child.kind == "variable_name" ->
            listOf(source.textOf(child))
          else -> {
            // Punctuation children such as commas or parentheses usually yield no names, so they
            // add no parameters.
            declaredNames(child, source).ifEmpty {
              // Fall back to the first identifier-like descendant below the child.
              val fallback =
                child.descendants().drop(1).firstOrNull { descendant ->
                  descendant.kind in IdentifierPatterns.identifierKinds || descendant.kind == "variable_name"
                }
              listOfNotNull(fallback?.let(source::textOf))
            }
          }
        }

      // A leading ":" from a type annotation is removed, so ": Int" becomes "Int"; with no type
      // node the text is empty.
      val typeText =
        findTypeNode(child)?.let(source::textOf)?.removePrefix(":")?.trim()
          .orEmpty()

      // Every name taken from one child gets that child's type text.
      for (name in names) {
        out +=
          ParsedParameter(
            if (language == Language.PHP && !name.startsWith("$")) "$$name" else name,
            typeText.take(120),
          )
      }
    }
    // The receiver names are filtered out before the cap of 30, so they never use up one of the 30
    // places.
    return out
      .filter { parameter ->
        val n = parameter.name
        // `self`/`cls` receivers are not caller-supplied parameters.
        !(language == Language.PYTHON && n in selfNames) && !(
          language == Language.RUST && n == "self"
        )
      }.take(30)
  }

  // Type locations vary by grammar, so look up the type field and a few common type node kinds.
  private fun findTypeNode(node: SyntaxNode): SyntaxNode? =
    node.findChildByField("type")
      ?: node.findChildByKind("user_type", "type_annotation", "nullable_type")
      ?: node.findChildrenByField("name").firstOrNull {
        // The last fallback looks for type-kind nodes held in the "name" field.
        it.kind == "user_type" ||
          it.kind == "type_annotation" || it.kind == "optional_type"
      }

  /**
   * Handles both the short form "f(x) = x + 1", where the assignment's first named child is the
   * call, and the full form, whose call sits under the signature node.
   */
  private fun buildJuliaDefinition(
    node: SyntaxNode,
    owner: String?,
  ): NodeMatch? {
    val signature =
      if (node.kind == "assignment") {
        node.firstNamedChild()?.takeIf { it.kind == "call_expression" }
      } else {
        node.findChildByKind("signature")
          ?.descendants()
          ?.firstOrNull { it.kind == "call_expression" }
      } ?: return null
    val target = signature.firstNamedChild() ?: return null
    val name =
      when {
        // A qualified target such as "Base.show" is named by its last identifier, "show"; any
        // other target kind yields no match.
        target.kind == "field_expression" ->
          target.children.lastOrNull { it.kind == "identifier" } ?: return null
        target.kind == "identifier" -> target
        else -> return null
      }
    val body =
      if (node.kind == "assignment") {
        // In the short form the body is the assignment's last non-missing child, the right-hand
        // expression.
        node.children.lastOrNull { !it.isMissing }
      } else {
        node.findChildByKind("block")
      }
    // The parameters are the call's argument_list.
    return NodeMatch(node, source.textOf(name), owner, body, signature.findChildByKind("argument_list"))
  }

  private fun getNodeName(node: SyntaxNode): String? = IdentifierPatterns.lastSegmentOf(source, node)

  private companion object {
    // Function value kinds that a JavaScript-family binding may hold.
    val FUNCTION_NODE_TYPES = setOf("arrow_function", "function_expression", "function", "generator_function")

    // These node kinds mark a constructor whatever their label, but only when classifyKind is
    // given owner context.
    val CONSTRUCTOR_NODE_TYPES =
      setOf(
        "constructor_declaration",
        "compact_constructor_declaration",
        "init_declaration",
        "secondary_constructor",
      )

    // Python receiver names dropped from parameter lists; Rust drops only "self".
    val selfNames = setOf("self", "cls")
  }
}
