// Stand-in for the language pack's tree cursor: walks the plain tree, starting at the root.
package io.xberg.treesitterlanguagepack

import java.util.Optional

class TreeCursor internal constructor(root: Syntax) : AutoCloseable {
    /** The nodes from the root down to the current one, and each one's index in its parent. */
    private val path = arrayListOf(root)
    private val indexes = arrayListOf(0)

    fun node(): Node = Node(path.last())

    /** The field the current node holds in its parent; the root holds none. */
    fun fieldName(): Optional<String> = Optional.ofNullable(path.last().field)

    fun gotoFirstChild(): Boolean {
        val first = path.last().children.firstOrNull() ?: return false
        path.add(first)
        indexes.add(0)
        return true
    }

    fun gotoNextSibling(): Boolean {
        if (path.size < 2) return false
        val siblings = path[path.size - 2].children
        val next = indexes.last() + 1
        if (next >= siblings.size) return false
        path[path.lastIndex] = siblings[next]
        indexes[indexes.lastIndex] = next
        return true
    }

    fun gotoParent(): Boolean {
        if (path.size < 2) return false
        path.removeAt(path.lastIndex)
        indexes.removeAt(indexes.lastIndex)
        return true
    }

    override fun close() {}
}
