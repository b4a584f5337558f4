package app.parse

import io.xberg.treesitterlanguagepack.TreeSitterLanguagePack
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.io.path.copyTo
import kotlin.io.path.isRegularFile

/**
 * Tree-sitter parsing through the language pack's native library, called
 * directly instead of through the pack's Kotlin wrapper.
 *
 * Several lanes do the parsing; ParseThrottle's knob widens them. Lane 0 uses
 * the pack's library itself. Every other lane loads a copy of the library file
 * under its own name, so that its calls go to a library loaded apart; when that
 * fails, the lane shares the pack's library.
 */
object TreeSitterParser {

    /**
     * The shared library of the pack's native layer, or `null` when its
     * functions cannot be called directly.
     */
    private val lookup: SymbolLookup? = runCatching {
        lookupNativeLibrary().also {
            // Building the bindings resolves every export. One missing throws, and lookup stays
            // null.
            NativeBindings(it) // refuse a library that lacks the exports
        }
    }.onFailure { failure ->
        System.err.println(
            "Parsing with the language pack's classes: its library could not " +
                "be called directly (${failure::class.simpleName}: ${failure.message})"
        )
    }.getOrNull()

    val isAvailable: Boolean get() = lookup != null

    /** Bounds the parses running at once to ParseThrottle's lane count. */
    private val parseLimit = Semaphore(ParseThrottle.laneCount())

    /** The lanes waiting, each with its bindings and the parsers it has loaded. */
    private val idleLanes = ConcurrentLinkedQueue<ParserLane>()

    /** Numbers each lane built; lane 0 uses the pack's library itself. */
    private val laneCounter = AtomicInteger()

    /**
     * The name of each kind, read once per kind id: reading it crosses into
     * native code and allocates. Shared by every lane.
     */
    private val kindCaches = ConcurrentHashMap<String, KindCache>()

    /** One copy of each field name: few names, many nodes. */
    private val internedStrings = ConcurrentHashMap<String, String>()

    /**
     * Parses [source] as [language] (the pack's name for it). Unnamed nodes,
     * and the extra and missing flags, are only read when [keepSource] is set.
     * Throws when the grammar is not among the pack's or no tree comes back.
     */
    fun parse(language: String, source: String, keepSource: Boolean = false): ParseResult {
        // Checked before acquiring, so this failure takes no permit.
        lookup ?: error("The language pack's library cannot be called directly")
        // Acquired outside the try: if acquire is interrupted, the finally must not release a
        // permit never taken.
        parseLimit.acquire()
        // A lane comes back however the parse ends: an exception must not leak it
        var lane: ParserLane? = null
        try {
            lane = idleLanes.poll() ?: createLane(laneCounter.getAndIncrement())
            return parseWithLane(lane, language, source, keepSource)
        } finally {
            // The lane goes back before the permit. A thread woken by the release then finds it
            // idle instead of building another, so no more lanes are built than the semaphore has
            // permits. When createLane throws, lane stays null and its index is not reused.
            lane?.let { idleLanes.offer(it) }
            parseLimit.release()
        }
    }

    /** The pack's loaded library, read from its NativeLib class. */
    private fun lookupNativeLibrary(): SymbolLookup = readNativeField("LIB") as SymbolLookup

    /** The value of the static field [name] of the pack's NativeLib class. */
    private fun readNativeField(name: String): Any? {
        TreeSitterLanguagePack.cacheDir()
        val field = Class.forName("io.xberg.treesitterlanguagepack.NativeLib")
            .getDeclaredField(name)
        // Needed when the field is not public.
        field.isAccessible = true
        return field.get(null)
    }

    /**
     * Builds lane [laneIndex]. Lane 0 uses the pack's library; every other
     * lane loads a copy of the library file and checks that it was loaded
     * apart from the pack's.
     *
     * A lane whose own copy could not be loaded apart falls back to the
     * pack's library.
     */
    private fun createLane(laneIndex: Int): ParserLane {
        val shared = lookup ?: error("Required value was null.")
        if (laneIndex == 0) return ParserLane(NativeBindings(shared))
        return try {
            val folder = readNativeField("cachedExtractDir") as Path?
                ?: error("the pack's library was not extracted to a folder")
            // The platform's file name, e.g. "libts_pack_core_ffi.so" on Linux or
            // "ts_pack_core_ffi.dll" on Windows.
            val sourceFile = folder.resolve(System.mapLibraryName("ts_pack_core_ffi"))
            val laneLibrary = try {
                // The global arena keeps the library loaded for the life of the JVM.
                SymbolLookup.libraryLookup(copyToLaneDir(sourceFile, laneIndex), Arena.global())
            } catch (e: Exception) {
                // The lane folder could not be used: load from a temp copy instead.
                loadCopiedLibrary(sourceFile, laneIndex)
            }
            // If the loader hands back the already loaded pack library, its exports resolve to the
            // same address. Differing addresses show the copy was loaded apart. A missing export
            // makes get() throw, which also ends in the shared fallback.
            check(
                laneLibrary.find("ts_pack_node_free").get().address() !=
                    shared.find("ts_pack_node_free").get().address(),
            ) { "the copy was not loaded apart" }
            ParserLane(NativeBindings(laneLibrary))
        } catch (failure: Exception) {
            System.err.println(
                "Parse lane $laneIndex shares the language pack's library: " +
                    "${failure::class.simpleName}: ${failure.message}"
            )
            ParserLane(NativeBindings(shared))
        }
    }

    /**
     * The [library] copied to [laneIndex]'s own file in the "lanes" folder
     * beside the pack's cache; an identical copy already there is reused.
     */
    private fun copyToLaneDir(library: Path, laneIndex: Int): Path {
        val lanesDirectory = Path.of(TreeSitterLanguagePack.cacheDir()).resolveSibling("lanes")
            .apply { Files.createDirectories(this) }
        // For example, lane 2 on Linux gets "lane-2-libts_pack_core_ffi.so".
        val target = lanesDirectory.resolve("lane-$laneIndex-${library.fileName}")
        // Reused only when byte-identical (mismatch is -1); any difference rewrites it.
        if (target.isRegularFile() && Files.mismatch(library, target) == -1L) return target
        // The copy goes to a part file beside it and is moved in only whole.
        val part = Files.createTempFile(lanesDirectory, "${target.fileName}", ".part")
        try {
            // overwrite is needed because createTempFile has already made the empty file.
            library.copyTo(part, overwrite = true)
            // Readers never see a half-written library. A file system without atomic moves throws
            // here, and the caller then loads from a temp copy.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // A no-op after a successful move; after a failure it drops the partial copy.
            Files.deleteIfExists(part)
        }
        return target
    }

    /**
     * A lane's library loaded from a temp copy of [library]. The temp file is
     * deleted once loaded, or when loading failed.
     */
    private fun loadCopiedLibrary(library: Path, laneIndex: Int): SymbolLookup {
        val temp = Files.createTempFile("wtfcode-parse-lane-$laneIndex-", "-${library.fileName}")
        // overwrite is needed because createTempFile has already made the file.
        library.copyTo(temp, overwrite = true)
        return try {
            // On failure the exception is rethrown after cleanup; as an Exception it sends
            // createLane to the shared library.
            SymbolLookup.libraryLookup(temp, Arena.global())
        } catch (failure: Throwable) {
            runCatching { Files.delete(temp) }
            throw failure
        }.also { runCatching { Files.delete(temp) } }
    }

    private fun parseWithLane(lane: ParserLane, language: String, source: String, keepSource: Boolean): ParseResult {
        val bindings = lane.bindings
        // UTF-8 bytes: every offset Tree-sitter returns indexes these bytes, not the string's
        // chars.
        val sourceBytes = source.toByteArray()
        // A parser handle belongs to the lane's library and is never shared between lanes. The
        // plain HashMap is enough because a polled lane is used by one thread at a time.
        val parserHandle = lane.parsers.getOrPut(language) {
            val handle: Long = Arena.ofConfined().use { arena ->
                bindings.parser.invokeExact(arena.allocateFrom(language)) as Long
            } // 0: no grammar with this name
            // Thrown inside getOrPut, so an unknown name is not cached and is looked up again on
            // the next call.
            check(handle != 0L) { "No Tree-sitter grammar for $language" }
            handle
        }
        val tree = Arena.ofConfined().use { arena ->
            // At least one byte, even for an empty source.
            val code = arena.allocate(maxOf(sourceBytes.size, 1).toLong())
            MemorySegment.copy(sourceBytes, 0, code, ValueLayout.JAVA_BYTE, 0L, sourceBytes.size)
            // The length is passed separately. The buffer is freed when the arena closes right
            // after this call.
            bindings.parseBytes.invokeExact(parserHandle, code, sourceBytes.size.toLong()) as Long
        }
        // Zero: no tree came back.
        check(tree != 0L) { "Tree-sitter returned no tree for $language" }
        try {
            return buildTree(bindings, language, tree, sourceBytes, keepSource)
        } finally {
            // Runs after every node and cursor handle has been read, and also when building
            // throws.
            bindings.treeFree.invokeExact(tree)
        }
    }

    /**
     * Translates the syntax tree into [SyntaxNode]s, walking it with a tree
     * cursor; every native node handle is freed after it is read.
     */
    private fun buildTree(
        bindings: NativeBindings,
        language: String,
        tree: Long,
        sourceBytes: ByteArray,
        keepSource: Boolean,
    ): ParseResult {
        val lines = LineIndex(sourceBytes)
        // Kind ids are per grammar, so the cache is keyed by language and shared by all lanes.
        val kindCache = kindCaches.computeIfAbsent(language, ::newKindCache)
        // Whether the tree has an error anywhere.
        val rootNode = bindings.treeRootNode.invokeExact(tree) as Long
        // The root handle is needed only for this flag and is freed at once.
        val hasError = try {
            bindings.nodeHasError.invokeExact(rootNode) as Int != 0
        } finally {
            bindings.nodeFree.invokeExact(rootNode)
        }

        val cursor = bindings.treeWalk.invokeExact(tree) as Long
        try {
            val rootHandle = bindings.cursorNode.invokeExact(cursor) as Long
            // No field name stands at the root.
            val root = try {
                createNode(bindings, kindCache, lines, keepSource, rootHandle, fieldName = null, named = true)
            } finally {
                bindings.nodeFree.invokeExact(rootHandle)
            }
            // One entry per cursor depth, null where a node was skipped, so pops stay in step with
            // the cursor. parentStack holds only kept nodes, so children of a skipped node attach
            // to the nearest kept ancestor.
            val popStack = ArrayList<SyntaxNode?>()
            val parentStack = ArrayList<SyntaxNode>()
            popStack.add(root)
            parentStack.add(root)
            while (true) {
                if (bindings.cursorGotoFirstChild.invokeExact(cursor) as Int != 0) {
                    pushNode(popStack, parentStack, createCursorNode(bindings, cursor, keepSource, kindCache, lines, parentStack))
                    continue
                }
                while (true) {
                    // The previous sibling's subtree is done, so its entry is replaced.
                    if (bindings.cursorGotoNextSibling.invokeExact(cursor) as Int != 0) {
                        popNode(popStack, parentStack)
                        pushNode(
                            popStack,
                            parentStack,
                            createCursorNode(bindings, cursor, keepSource, kindCache, lines, parentStack),
                        )
                        break
                    }
                    // Zero only at the cursor's starting node, the root: the walk is complete.
                    if (bindings.cursorGotoParent.invokeExact(cursor) as Int == 0) {
                        return ParseResult(
                            root = root,
                            source = sourceBytes,
                            hasErrors = hasError,
                        )
                    }
                    // Back at the parent: drop the finished child's level, then try the parent's
                    // next sibling.
                    popNode(popStack, parentStack)
                }
            }
        } finally {
            bindings.cursorFree.invokeExact(cursor)
        }
    }

    /**
     * Reads the zero-terminated UTF-8 string at [segment], freeing it natively
     * when [free] is set. Null for a null pointer.
     */
    private fun readStringAndFree(bindings: NativeBindings, segment: MemorySegment, free: Boolean = true): String? {
        if (segment.address() == 0L) return null
        return try {
            // The unbounded reinterpret lets getString scan to the terminator. The native string
            // is copied into a Java String before it is freed.
            segment.reinterpret(Long.MAX_VALUE).getString(0L)
        } finally {
            if (free) bindings.freeString.invokeExact(segment)
        }
    }

    private fun createNode(
        bindings: NativeBindings,
        kindCache: KindCache,
        lines: LineIndex,
        keepSource: Boolean,
        node: Long,
        fieldName: String?,
        named: Boolean,
    ): SyntaxNode {
        // The kind id is an unsigned 16-bit value.
        val kindId = (bindings.nodeKindId.invokeExact(node) as Short).toInt() and 0xffff
        val kind = kindCache.kindName(kindId) { readKindName(bindings, node) }
        val startByte = bindings.nodeStartByte.invokeExact(node) as Long
        val endByte = bindings.nodeEndByte.invokeExact(node) as Long
        val startRow = lines.rowOf(startByte.toInt())
        val endRow = lines.rowOf(endByte.toInt())
        // A node ending right at a line start ends on the line before, unless that is its start line.
        val endLine = if (endByte.toInt() == lines.lineStart(endRow) && endRow + 1 > startRow + 1) {
            endRow
        } else {
            endRow + 1
        }
        return SyntaxNode(
            kind = kind,
            fieldName = fieldName,
            startByte = startByte.toInt(),
            endByte = endByte.toInt(),
            startLine = startRow + 1,
            endLine = endLine,
            isNamed = named,
            isExtra = keepSource && bindings.nodeIsExtra.invokeExact(node) as Int != 0,
            isMissing = keepSource && bindings.nodeIsMissing.invokeExact(node) as Int != 0,
            kindId = kindId,
        )
    }

    /** Pushes [node]; a skipped (null) node does not become a parent. */
    private fun pushNode(stack: ArrayList<SyntaxNode?>, parents: ArrayList<SyntaxNode>, node: SyntaxNode?) {
        stack.add(node)
        if (node != null) parents.add(node)
    }

    /** Pops the top entry, and the top parent when that entry was a node. */
    private fun popNode(stack: ArrayList<SyntaxNode?>, parents: ArrayList<SyntaxNode>) {
        if (stack.removeAt(stack.size - 1) != null) parents.removeAt(parents.size - 1)
    }

    /**
     * The cursor's current node, added to the current parent; null when it is
     * unnamed and unnamed nodes are not kept.
     */
    private fun createCursorNode(bindings: NativeBindings, cursor: Long, keepSource: Boolean, kindCache: KindCache, lines: LineIndex, parents: ArrayList<SyntaxNode>): SyntaxNode? {
        val node: Long = bindings.cursorNode.invokeExact(cursor) as Long
        try {
            val named = bindings.nodeIsNamed.invokeExact(node) as Int != 0
            // Checked before the field name is read; the finally still frees the handle.
            if (!named && !keepSource) return null
            val fieldName = readStringAndFree(bindings, bindings.cursorFieldName.invokeExact(cursor) as MemorySegment)
            // Equal field names from different nodes share one String instance.
            val field = fieldName?.let { internedStrings.computeIfAbsent(it, ::identityString) }
            val parsedNode = createNode(bindings, kindCache, lines, keepSource, node, fieldName = field, named = named)
            parents.last().addChild(parsedNode)
            return parsedNode
        } finally {
            // The node's data is already copied into SyntaxNode, so the handle is freed even when
            // null is returned.
            bindings.nodeFree.invokeExact(node)
        }
    }

    /** A fresh kind cache for a language. */
    private fun newKindCache(language: String) = KindCache()

    /** The node's kind name, or an empty string. */
    private fun readKindName(bindings: NativeBindings, node: Long): String = readStringAndFree(bindings, bindings.nodeKind.invokeExact(node) as MemorySegment) ?: ""

    /** Identity mapping, for interning field names. */
    private fun identityString(name: String): String = name

    /** Downcall handles into the pack's library. */
    private class NativeBindings(private val lookup: SymbolLookup) {
        private val linker = Linker.nativeLinker()
        private val longLayout = ValueLayout.JAVA_LONG

        /**
         * Left non-critical, like parsing and tree freeing: critical downcalls are meant for short
         * functions.
         */
        val parser = bindFunction(
            name = "ts_pack_get_parser",
            critical = false,
            longLayout,
            ValueLayout.ADDRESS,
        )
        val parseBytes = bindFunction(
            name = "ts_pack_parser_parse_bytes",
            critical = false,
            longLayout,
            longLayout,
            ValueLayout.ADDRESS,
            longLayout,
        )
        val treeFree = bindFunction(name = "ts_pack_tree_free", critical = false, null, longLayout)
        val treeRootNode = bindFunction(
            name = "ts_pack_tree_root_node",
            critical = true,
            longLayout,
            longLayout,
        )
        val treeWalk = bindFunction(
            name = "ts_pack_tree_walk",
            critical = true,
            longLayout,
            longLayout,
        )
        val cursorFree = bindFunction(
            name = "ts_pack_tree_cursor_free",
            critical = true,
            null,
            longLayout,
        )
        val cursorNode = bindFunction(
            name = "ts_pack_tree_cursor_node",
            critical = true,
            longLayout,
            longLayout,
        )
        val cursorFieldName = bindFunction(
            name = "ts_pack_tree_cursor_field_name",
            critical = true,
            ValueLayout.ADDRESS,
            longLayout,
        )

        /** Goes to the first child of the current node. Non-zero: it had children. */
        val cursorGotoFirstChild = bindFunction(
            name = "ts_pack_tree_cursor_goto_first_child",
            critical = true,
            ValueLayout.JAVA_INT,
            longLayout,
        )
        val cursorGotoNextSibling = bindFunction(
            name = "ts_pack_tree_cursor_goto_next_sibling",
            critical = true,
            ValueLayout.JAVA_INT,
            longLayout,
        )
        val cursorGotoParent = bindFunction(
            name = "ts_pack_tree_cursor_goto_parent",
            critical = true,
            ValueLayout.JAVA_INT,
            longLayout,
        )
        val nodeFree = bindFunction(name = "ts_pack_node_free", critical = true, null, longLayout)
        val nodeKindId = bindFunction(
            name = "ts_pack_node_kind_id",
            critical = true,
            ValueLayout.JAVA_SHORT,
            longLayout,
        )
        val nodeKind = bindFunction(
            name = "ts_pack_node_kind",
            critical = true,
            ValueLayout.ADDRESS,
            longLayout,
        )
        val nodeStartByte = bindFunction(
            name = "ts_pack_node_start_byte",
            critical = true,
            longLayout,
            longLayout,
        )
        val nodeEndByte = bindFunction(
            name = "ts_pack_node_end_byte",
            critical = true,
            longLayout,
            longLayout,
        )
        val nodeIsNamed = bindFunction(
            name = "ts_pack_node_is_named",
            critical = true,
            ValueLayout.JAVA_INT,
            longLayout,
        )
        val nodeIsExtra = bindFunction(
            name = "ts_pack_node_is_extra",
            critical = true,
            ValueLayout.JAVA_INT,
            longLayout,
        )
        val nodeIsMissing = bindFunction(
            name = "ts_pack_node_is_missing",
            critical = true,
            ValueLayout.JAVA_INT,
            longLayout,
        )
        val nodeHasError = bindFunction(
            name = "ts_pack_node_has_error",
            critical = true,
            ValueLayout.JAVA_INT,
            longLayout,
        )
        val freeString = bindFunction(name = "ts_pack_free_string", critical = true, null, ValueLayout.ADDRESS)

        private fun bindFunction(
            name: String,
            critical: Boolean,
            returnLayout: MemoryLayout?,
            vararg argumentLayouts: MemoryLayout,
        ): MethodHandle {
            val descriptor = if (returnLayout == null) {
                FunctionDescriptor.ofVoid(*argumentLayouts)
            } else {
                FunctionDescriptor.of(returnLayout, *argumentLayouts)
            }
            // A missing export fails construction, so building NativeBindings also checks that the
            // library has every export.
            val function = lookup.find(name).orElseThrow { missingSymbolError(name) } // every handle is required
            // Critical calls, without access to the Java heap
            return if (critical) {
                linker.downcallHandle(function, descriptor, Linker.Option.critical(false))
            } else {
                linker.downcallHandle(function, descriptor)
            }
        }

        private fun missingSymbolError(name: String) = IllegalStateException("$name is not in the language pack's library")
    }

    /**
     * A lane: its own bindings, and the parser handles loaded through them,
     * which belong to the lane's library.
     */
    private class ParserLane(
        val bindings: NativeBindings,
    ) {
        val parsers: HashMap<String, Long> = HashMap()
    }

    /** Kind names by kind id: ids below 1024 in an array, the rest in a map. */
    private class KindCache {
        /**
         * Racing threads may both read the same name and set it. The values are equal, so either
         * write may win.
         */
        private val fastCache = AtomicReferenceArray<String?>(1024)
        private val overflowCache = ConcurrentHashMap<Int, String>()

        fun kindName(kindId: Int, factory: () -> String): String {
            if (kindId in 0 until 1024) {
                fastCache.get(kindId)?.let { return it }
                val value = factory()
                fastCache.set(kindId, value)
                return value
            }
            // The factory runs a native call inside computeIfAbsent, once per id.
            return overflowCache.computeIfAbsent(kindId) { factory() }
        }

    }

    /** The byte offsets at which the source's lines start, for turning byte offsets into rows. */
    private class LineIndex(source: ByteArray) {
        private val lineStarts: IntArray

        init {
            // One more line than newlines; starts[0] stays 0. Example: "a\nb" gives [0, 2].
            var lines = 1
            for (byte in source) if (byte == '\n'.code.toByte()) lines++
            val starts = IntArray(lines)
            var slot = 1
            for (i in source.indices) {
                if (source[i] == '\n'.code.toByte()) starts[slot++] = i + 1
            }
            lineStarts = starts
        }

        fun lineStart(row: Int): Int = lineStarts[row]

        /** Row of the given byte offset: the last row whose start is at or before it. */
        fun rowOf(byteOffset: Int): Int {
            var low = 0
            var high = lineStarts.size - 1
            while (low < high) {
                // Rounding mid up keeps the loop moving when low = high - 1. Example: starts [0,
                // 2, 4] and offset 3 give row 1.
                val mid = (low + high + 1) ushr 1
                if (lineStarts[mid] <= byteOffset) low = mid else high = mid - 1
            }
            return low
        }
    }
}
