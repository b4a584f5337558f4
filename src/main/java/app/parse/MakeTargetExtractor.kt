package app.parse

import com.altatix.sourceparser.make.MakeTarget

/**
 * Walks the Makefile grammar tree into [MakeTarget] records.
 *
 * Only top-level `rule` nodes are read. Target names that are empty, start with `.`, or
 * contain `%` or `$` are skipped, as are prerequisites that are empty or contain `$`.
 */
object MakeTargetExtractor {

  fun toMakeTargets(parseResult: ParseResult): List<MakeTarget> {
    val children = parseResult.root.children
    return children.mapIndexedNotNull { index, node ->
      if (node.kind != "rule") return@mapIndexedNotNull null

      val recipeNode = node.findChildByKind("recipe")
      val recipeLines = recipeNode?.children.orEmpty()
        .filter { it.kind == "recipe_line" }
        .map { parseResult.textOf(it).trim() }
        .filter { it.isNotEmpty() }

      // The rule's own comment, else a comment node ending on the line right above it.
      val commentNode = node.findChildByKind("comment")
        ?: children.getOrNull(index - 1)?.takeIf {
          it.kind == "comment" && it.endLine == node.startLine - 1
        }
      val comment = commentNode
        ?.let { parseResult.textOf(it).trimStart('#', ' ').trim() }
        ?.takeUnless { it.isEmpty() }

      val prerequisites = node.children
        .filter { it.kind == "prerequisites" }
        .flatMap { it.children }
        .filter { it.kind == "word" }
        .map { parseResult.textOf(it).trim() }
        .filterNot { it.isEmpty() || it.contains('$') }

      val targetsNode = node.findChildByKind("targets")
      val names = targetsNode?.children.orEmpty()
        .map { parseResult.textOf(it).trim() }
        .filter { name ->
          name.isNotEmpty() && !name.startsWith(".") && !name.contains('%') && !name.contains('$')
        }

      // One record per target name; every name shares the rule's recipe, comment and
      // prerequisites.
      val startLine = node.startLine
      names.map { MakeTarget(it, startLine, recipeLines, comment, prerequisites) }
    }.flatten()
  }
}
