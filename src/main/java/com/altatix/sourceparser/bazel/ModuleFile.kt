/*
 * Turns a parsed MODULE.bazel tree into a ModuleFile: calls are extracted once, the first module
 * call supplies name and version, and each bazel_dep call becomes a BazelDep.
 */
package com.altatix.sourceparser.bazel

import app.parse.CallExtractor
import app.parse.ParseResult

/** The parsed MODULE.bazel file: module metadata plus its `bazel_dep` entries. */
data class ModuleFile(
    val name: String?,
    val version: String?,
    val deps: List<BazelDep>,
) {
    companion object {
        fun parse(tree: ParseResult): ModuleFile {
            val calls = CallExtractor.extractCalls(tree)
            val module = calls.firstOrNull { it.function == "module" }
            val deps = calls.filter { it.function == "bazel_dep" }.mapNotNull { call ->
                val dep = call.strings["name"]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // dev is false unless dev_dependency is present and true.
                BazelDep(
                    name = dep,
                    version = call.strings["version"]?.takeIf { it.isNotEmpty() },
                    dev = call.flags["dev_dependency"] == true,
                    line = call.line,
                )
            }
            // Without a module call, name and version are null; empty strings here are kept as is.
            return ModuleFile(
                name = module?.strings?.get("name"),
                version = module?.strings?.get("version"),
                deps = deps,
            )
        }
    }
}
