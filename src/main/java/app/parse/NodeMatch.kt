package app.parse

/**
 * A definition matched from a tree node, with its label, optional owner, body and parameter list.
 */
class NodeMatch(
    val node: SyntaxNode,
    val label: String,
    val owner: String?,
    val body: SyntaxNode?,
    val parameters: SyntaxNode?,
)
