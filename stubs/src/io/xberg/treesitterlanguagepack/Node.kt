// Stand-in for the language pack's syntax node and point types: a read-only view of one node of
// the plain tree that Parser builds (from a tree-sitter parse, or from the stand-in's own parsers).
package io.xberg.treesitterlanguagepack

/** A position in the source: zero-based row, and column counted in UTF-8 bytes. */
class Point internal constructor(private val row: Long, private val column: Long) {
    fun row(): Long = row
    fun column(): Long = column
}

/** One syntax node. Closing it does nothing: the node holds no native memory. */
class Node internal constructor(private val syntax: Syntax) : AutoCloseable {
    fun kind(): String = syntax.kind
    fun kindId(): Int = syntax.kindId
    fun startByte(): Long = syntax.startByte.toLong()
    fun endByte(): Long = syntax.endByte.toLong()
    fun startPosition(): Point = Point(syntax.startRow.toLong(), syntax.startColumn.toLong())
    fun endPosition(): Point = Point(syntax.endRow.toLong(), syntax.endColumn.toLong())
    fun isNamed(): Boolean = syntax.named
    fun isExtra(): Boolean = syntax.extra
    fun isMissing(): Boolean = syntax.missing
    fun hasError(): Boolean = syntax.error
    override fun close() {}
}

/**
 * The plain tree the stand-in's classes walk. [field] is the field name this node holds in its
 * parent; [error] says whether the node's subtree contains an error or missing node.
 */
internal class Syntax(
    val kind: String,
    val kindId: Int,
    val field: String?,
    val startByte: Int,
    val endByte: Int,
    val startRow: Int,
    val startColumn: Int,
    val endRow: Int,
    val endColumn: Int,
    val named: Boolean = true,
    val extra: Boolean = false,
    val missing: Boolean = false,
    val error: Boolean = false,
) {
    val children: MutableList<Syntax> = ArrayList(0)
}
