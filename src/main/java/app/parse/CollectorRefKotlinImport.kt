/*
 * Lets `TypeRefCollector` store its Kotlin import handler under the `import_header` kind, where
 * `collect` calls it with each such node.
 */
package app.parse

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to `TypeRefCollector.kotlinImport`. */
internal class CollectorRefKotlinImport(recv: Any) : FunctionReferenceImpl(
    1, recv, TypeRefCollector::class.java, "kotlinImport", "kotlinImport(Lapp/parse/SyntaxNode;)V", 0,
), (SyntaxNode) -> Any? {
    /**
     * The receiver must be a `TypeRefCollector`, or this cast throws ClassCastException on the
     * first node.
     */
    override fun invoke(node: SyntaxNode) {
        (receiver as TypeRefCollector).kotlinImport(node)
    }
}
