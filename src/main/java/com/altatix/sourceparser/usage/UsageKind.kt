package com.altatix.sourceparser.usage

/** A usage site's role, with its textual [id]. */
enum class UsageKind(val id: String) {
    /**
     * Each id is the constant's name in lower case.
     */
    CALL("call"), NEW("new"), IMPORT("import"), TYPE("type"), WRITE("write"),
    DECLARATION("declaration"), REFERENCE("reference"),
}
