package app.parse

/**
 * A definition matched from a tree node, with its label, optional parent alias and related nodes.
 */
class NodeMatch(
    val node: SyntaxNode,
    val label: String,
    val alias: String?,
    val parentNode: SyntaxNode?,
    val nameNode: SyntaxNode?,
)
