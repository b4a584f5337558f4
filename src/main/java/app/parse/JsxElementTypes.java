/*
 * Holds a fixed set of two syntax node type names, JSX opening and self-closing elements, shared
 * through one static accessor.
 */
package app.parse;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class JsxElementTypes {
    private static final Set<String> jsxElementTypes;

    static {
        jsxElementTypes = SetsKt.setOf(
                "jsx_self_closing_element",
                "jsx_opening_element"
        );
    }

    /**
     * Returns the same set instance on every call.
     */
    public static Set<String> elementTypes() {
        return jsxElementTypes;
    }
}
