// Stand-in for the language pack's parse tree: holds the root of the plain tree that Parser built.
package io.xberg.treesitterlanguagepack

class Tree internal constructor(private val root: Syntax) : AutoCloseable {
    fun rootNode(): Node = Node(root)
    fun walk(): TreeCursor = TreeCursor(root)
    override fun close() {}
}
