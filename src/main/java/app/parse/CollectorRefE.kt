package app.parse

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to `TypeRefCollector.e`. */
internal class CollectorRefE(recv: Any) : FunctionReferenceImpl(
    1, recv, TypeRefCollector::class.java, "e", "e(Lo/api;)V", 0,
), (SyntaxNode) -> Any? {
    /**
     * Casts the bound receiver; a non-TypeRefCollector receiver throws ClassCastException.
     */
    override fun invoke(p1: SyntaxNode) {
        (receiver as TypeRefCollector).e(p1)
    }
}
