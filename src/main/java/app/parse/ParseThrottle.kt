package app.parse

import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Process-wide throttle for parsing.
 *
 * Parallelism = `availableProcessors() - 2`, clamped to 1..64.
 *
 * - `runThrottled` admits at most two threads at a time and is reentrant on the
 *   same thread, so nested calls hold a single permit.
 * - `dispatcher` limits coroutine fan-out to [parallelism].
 *
 * Override via the `WTFCODE_PARSE_THREADS` environment variable.
 */
internal object ParseThrottle {
    /**
     * A non-numeric override is ignored, and an override is clamped to 1..64 like the computed
     * value.
     */
    val parallelism: Int = run {
        val override = System.getenv("WTFCODE_PARSE_THREADS")?.toIntOrNull()
        (override ?: (Runtime.getRuntime().availableProcessors() - 2))
            .coerceIn(1, 64)
    }
    private val semaphore = Semaphore(2)
    private val inRun = ThreadLocal.withInitial { false }

    val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(parallelism, "parse")

    /** How many parses TreeSitterParser runs at once: one lane each. */
    fun laneCount(): Int = parallelism

    fun <T> runThrottled(block: () -> T): T {
        // A nested call on a thread that already holds a permit runs directly, so it cannot block
        // on its own permit.
        if (inRun.get()) return block()
        semaphore.acquire()
        inRun.set(true)
        try {
            return block()
        } finally {
            inRun.set(false)
            semaphore.release()
        }
    }
}
