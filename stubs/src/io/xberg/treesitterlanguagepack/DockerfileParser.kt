// Stand-in for the language pack's dockerfile grammar, which no registry serves here as C source:
// a line-based parser that builds only the top of the real grammar's tree.
//
// source_file holds one node per instruction, named after its keyword (from_instruction,
// run_instruction, cmd_instruction, ...), and comment nodes. An instruction takes in the lines a
// trailing backslash continues and the bodies of its heredocs (`<<EOF` up to a line `EOF`); a line
// it cannot place is an ERROR. Offsets and columns are bytes of the UTF-8 source.
package io.xberg.treesitterlanguagepack

internal class DockerfileParser private constructor(bytes: ByteArray) : LineParser(bytes, kinds) {
    companion object {
        private val keywords = listOf(
            "from", "run", "cmd", "label", "maintainer", "expose", "env", "add", "copy", "entrypoint",
            "volume", "user", "workdir", "arg", "onbuild", "stopsignal", "healthcheck", "shell", "cross_build",
        )
        private val kinds = listOf("source_file", "comment") + keywords.map { "${it}_instruction" }
        private val heredoc = Regex("<<-?[\"']?(\\w+)[\"']?")

        fun parse(bytes: ByteArray): Syntax = DockerfileParser(bytes).sourceFile()
    }

    private fun sourceFile(): Syntax {
        // Each line as the offset of its first non-blank byte and its end.
        val trimmed = lines.map { (start, end) -> ((start until end).firstOrNull { text[it] != ' ' && text[it] != '\t' } ?: end) to end }
        val items = ArrayList<Syntax>()
        var i = 0
        while (i < trimmed.size) {
            val (start, end) = trimmed[i++]
            if (start == end) continue
            if (text[start] == '#') { items += node("comment", start, end, extra = true); continue }
            val first = text.substring(start, end)
            var continued = first.trimEnd().endsWith('\\')
            val heredocs = heredoc.findAll(first).map { it.groupValues[1] }.toMutableList()
            var last = end
            while (i < trimmed.size && (continued || heredocs.isNotEmpty())) {
                val (s, e) = trimmed[i++]
                // Blank and comment lines inside a continued instruction are left out of it.
                if (continued && (s == e || text[s] == '#')) continue
                if (e > s) last = e
                val line = text.substring(s, e)
                if (continued) {
                    continued = line.trimEnd().endsWith('\\')
                    heredocs += heredoc.findAll(line).map { it.groupValues[1] }
                } else if (line.trimEnd() == heredocs.first()) {
                    heredocs.removeAt(0)
                }
            }
            val keyword = first.takeWhile { it != ' ' && it != '\t' }.lowercase()
            items += node(if (keyword in keywords) "${keyword}_instruction" else "ERROR", start, last)
        }
        return node("source_file", 0, text.length, children = items)
    }
}
