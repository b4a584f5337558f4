package app.parse

import com.altatix.sourceparser.make.MakeAssignment

/**
 * Extracts `make` variable assignments from a parsed Makefile.
 *
 * Each assignment is produced as a [MakeAssignment] with its variable name, the
 * operator token (`=`, `:=`, `::=`, `:::=`, `?=`, `+=`, `!=`, falling back to `=`),
 * the whitespace-split right-hand-side words and its line. No value expansion is
 * attempted.
 *
 * Both `variable_assignment` and `shell_assignment` nodes are treated as assignments.
 *
 * Use [parseAssignments] to pull assignments out of raw makefile source.
 *
 * This is a **non-semantic best-effort** extractor — conditionals are treated as
 * opaque, and branch-local assignments are not distinguished.
 */
object AssignmentExtractor {

    /**
     * Extract every variable / shell assignment from [parseResult], in source
     * order.
     */
    fun extractAssignments(parseResult: ParseResult): List<MakeAssignment> =
        parseResult.root.descendants()
            .filter(::isAssignmentNode)
            .mapNotNull { toAssignment(parseResult, it) }
            .toList()

    /**
     * Convenience overload that parses raw makefile [source] and returns its
     * assignments. Conditional lines (`if…`, `else`, `endif`) are blanked out
     * before parsing; conditionals are opaque, so no assignment is lost.
     */
    fun parseAssignments(source: String): List<MakeAssignment> {
        // Conditional lines become empty strings instead of being removed, so line numbers still
        // match the source.
        val sanitized = source.lines().joinToString("\n") { line ->
            if (conditionalPattern.matches(line)) "" else line
        }
        return extractAssignments(SourceParser.parse("make", sanitized))
    }

    private val assignmentTypes = setOf("variable_assignment", "shell_assignment")

    /** A line that is, standing on its own, a make conditional directive. */
    private val conditionalPattern =
        Regex("""^(?:ifn?def|ifn?eq|else|endif)(?:[ \t].*)?$""")

    private fun isAssignmentNode(node: SyntaxNode): Boolean =
        node.kind in assignmentTypes

    /** The assignment operators that are recognized. */
    private val assignmentOperators =
        setOf("=", ":=", "::=", ":::=", "?=", "+=", "!=")

    private fun toAssignment(
        parseResult: ParseResult,
        node: SyntaxNode,
    ): MakeAssignment? {
        val nameNode = node.findChildByField("name") ?: return null
        // Assignments with no name or a blank one are dropped.
        val name = parseResult.textOf(nameNode).trim().takeIf { it.isNotEmpty() } ?: return null

        // The value subtree, when present.
        val valueNode = node.findChildByField("value")

        // The operator is everything between the end of the name and the
        // start of the value (or the end of the node when there is no value).
        val operatorEnd = valueNode?.startByte ?: node.endByte
        // For "CC ?= gcc" the text between name and value is "?=". Anything outside
        // assignmentOperators falls back to "=".
        val rawOperator = parseResult.textBetween(nameNode.endByte, operatorEnd).trim()
        val operator = rawOperator.takeIf { it in assignmentOperators } ?: "="

        // Whitespace-split the value words. A logical line continuation (`\`)
        // is not part of the value and must be dropped.
        val valueText = valueNode?.let { parseResult.textOf(it) }.orEmpty()
        // "-O2 \" followed by "-g" gives ["-O2", "-g"]. A backslash is dropped only as a word on
        // its own, not when attached to a word.
        val words = valueText
            .split(whitespacePattern)
            .filter { it.isNotEmpty() && it != "\\" }

        return MakeAssignment(
            name = name,
            operator = operator,
            words = words,
            line = node.startLine,
        )
    }

    private val whitespacePattern = Regex("\\s+")
}
