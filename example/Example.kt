/*
 * Reads the source file named by the first argument, picks its language from the path and parses
 * it, then prints the symbols, the calls and both lists of type references.
 */
import app.parse.SourceParser
import com.altatix.sourceparser.Language
import java.io.File

/** Prints the symbols, calls and type references of the source file named by the first argument. */
fun main(args: Array<String>) {
    val file = File(args.firstOrNull() ?: error("usage: Example <source file>"))
    val content = file.readText()
    // The already-read text is passed lazily as a lambda, and a null language ends the run with an
    // error naming the path.
    val language = Language.fromPath(file.path) { content } ?: error("no language for ${file.path}")
    val parsed = SourceParser.parse(file.path, language, content)
    println("${file.path}: ${language.label}, ${parsed.lines} lines")
    println("symbols:")
    for (symbol in parsed.symbols) println("  ${symbol.kind} ${symbol.qualified} lines ${symbol.startLine}-${symbol.endLine}")
    println("calls:")
    for (call in parsed.calls) println("  ${call.name} receiver=${call.receiver} line ${call.line}")
    println("type references:")
    // The two lists are concatenated, so every typeRefs entry prints before the ownTypeRefs
    // entries.
    for (ref in parsed.typeRefs + parsed.ownTypeRefs) println("  ${ref.kind} ${ref.name} qualifier=${ref.qualifier} line ${ref.line}")
}
