package app.parse

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to `TypeRefCollector.g`. */
internal class CollectorRefG(recv: Any) : FunctionReferenceImpl(
    1, recv, TypeRefCollector::class.java, "g", "g(Lo/api;)V", 0,
), (SyntaxNode) -> Any? {
    /**
     * Casts the bound receiver; a non-TypeRefCollector receiver throws ClassCastException.
     */
    override fun invoke(p1: SyntaxNode) {
        (receiver as TypeRefCollector).g(p1)
    }
}
