package app.parse

/**
 * One node of a parse tree: its grammar [kind], the [fieldName] it holds in its parent, its UTF-8
 * byte range, its 1-based lines and its flags. [isExtra] and [isMissing] are read in strict parses
 * only.
 */
class SyntaxNode(
    val kind: String,
    val fieldName: String?,
    val startByte: Int,
    val endByte: Int,
    val startLine: Int,
    val endLine: Int,
    val isNamed: Boolean,
    val isExtra: Boolean,
    val isMissing: Boolean,
    val kindId: Int,
) {
    /**
     * Stays null for leaves until the first addChild.
     */
    private var childNodes: ArrayList<SyntaxNode>? = null
    val children: List<SyntaxNode> get() = childNodes ?: emptyList()
    var parent: SyntaxNode? = null
        private set

    fun addChild(child: SyntaxNode) {
        child.parent = this
        (childNodes ?: ArrayList<SyntaxNode>(4).also { childNodes = it }).add(child)
    }

    /** First child whose node kind is one of [kinds]. */
    fun findChildByKind(vararg kinds: String): SyntaxNode? = children.firstOrNull { it.kind in kinds }

    /** First child held in the field [field]. */
    fun findChildByField(field: String): SyntaxNode? = children.firstOrNull { it.fieldName == field }

    fun findChildrenByField(field: String): List<SyntaxNode> = children.filter { it.fieldName == field }

    /** First non-comment named direct child. */
    fun firstNamedChild(): SyntaxNode? = children.firstOrNull { it.isNamed && !it.isComment() }

    /** Deepest node in this subtree whose range contains [offset]. */
    fun findInnermostAt(offset: Int): SyntaxNode {
        var node = this
        while (true) {
            // Ranges are half-open, and if siblings overlap the first match wins.
            val child = node.children.firstOrNull { offset >= it.startByte && offset < it.endByte }
                ?: return node
            node = child
        }
    }

    /**
     * Substring match, so names like "line_comment" also count.
     */
    fun isComment(): Boolean = "comment" in kind

    fun descendants(): Sequence<SyntaxNode> = sequence {
        val queue = ArrayDeque<SyntaxNode>()
        queue.addLast(this@SyntaxNode)
        while (queue.isNotEmpty()) {
            // Taking from the end makes this a stack; pushing children in reverse gives preorder
            // in child order without recursion.
            val c = queue.removeLast()
            yield(c)
            for (i in c.children.indices.reversed()) queue.addLast(c.children[i])
        }
    }

    /**
     * Starts at parent, so this node is excluded; ends at the root.
     */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    override fun toString(): String = "$kind[$startLine-$endLine]"
}
