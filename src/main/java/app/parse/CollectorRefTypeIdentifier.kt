/*
 * Lets `TypeRefCollector` store its type-identifier handler under the `type_identifier` kind in
 * every language, called for each such node during `collect`.
 */
package app.parse

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to `TypeRefCollector.typeIdentifier`. */
internal class CollectorRefTypeIdentifier(recv: Any) : FunctionReferenceImpl(
    1, recv, TypeRefCollector::class.java, "typeIdentifier", "typeIdentifier(Lapp/parse/SyntaxNode;)V", 0,
), (SyntaxNode) -> Any? {
    /**
     * The receiver must be a `TypeRefCollector`, or this cast throws ClassCastException on the
     * first node.
     */
    override fun invoke(node: SyntaxNode) {
        (receiver as TypeRefCollector).typeIdentifier(node)
    }
}
