package app.parse

internal class ApiNode(
    val name: String,
    val kind: String?,
    val startOffset: Int,
    val endOffset: Int,
    val startLine: Int,
    val endLine: Int,
    val declaration: Boolean,
    val exported: Boolean,
    val generated: Boolean,
    val depth: Int,
) {
    /**
     * Stays null for leaves until the first addChild.
     */
    private var childNodes: ArrayList<ApiNode>? = null
    val children: List<ApiNode> get() = childNodes ?: emptyList()
    var parent: ApiNode? = null
        private set

    fun addChild(child: ApiNode) {
        child.parent = this
        (childNodes ?: ArrayList<ApiNode>(4).also { childNodes = it }).add(child)
    }

    /** First child whose name is one of [names]. */
    fun findChildByName(vararg names: String): ApiNode? = children.firstOrNull { it.name in names }

    fun findChildByKind(kind: String): ApiNode? = children.firstOrNull { it.kind == kind }

    fun findChildrenByKind(kind: String): List<ApiNode> = children.filter { it.kind == kind }

    /** First non-comment direct child flagged as a declaration. */
    fun findFirstDeclaration(): ApiNode? = children.firstOrNull { it.declaration && !it.isComment() }

    /** Deepest node in this subtree whose range contains [offset]. */
    fun findInnermostAt(offset: Int): ApiNode {
        var node = this
        while (true) {
            // Ranges are half-open, and if siblings overlap the first match wins.
            val child = node.children.firstOrNull { offset >= it.startOffset && offset < it.endOffset }
                ?: return node
            node = child
        }
    }

    /**
     * Substring match, so names like "line_comment" also count.
     */
    fun isComment(): Boolean = "comment" in name

    fun descendants(): Sequence<ApiNode> = sequence {
        val queue = ArrayDeque<ApiNode>()
        queue.addLast(this@ApiNode)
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
    fun ancestors(): Sequence<ApiNode> = generateSequence(parent) { it.parent }

    override fun toString(): String = "$name[$startLine-$endLine]"
}
