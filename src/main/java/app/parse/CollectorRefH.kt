package app.parse

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to `TypeRefCollector.h`. */
internal class CollectorRefH(recv: Any) : FunctionReferenceImpl(
    1, recv, TypeRefCollector::class.java, "h", "h(Lo/api;)V", 0,
), (SyntaxNode) -> Any? {
    /**
     * Casts the bound receiver; a non-TypeRefCollector receiver throws ClassCastException.
     */
    override fun invoke(p1: SyntaxNode) {
        (receiver as TypeRefCollector).h(p1)
    }
}
