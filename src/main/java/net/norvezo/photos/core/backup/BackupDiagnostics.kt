/*
 * Keeps an in-memory log of recent timestamped trace messages for backup diagnostics. One
 * coroutine mutex guards the deque, so appends, snapshots and clears from different coroutines
 * never interleave.
 */
package net.norvezo.photos.core.backup

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BackupDiagnostics {
    private val mutex = Mutex()
    private val lines = ArrayDeque<String>()

    suspend fun trace(message: String) {
        // The shared formatter is not thread-safe, so it is used under the mutex too.
        mutex.withLock {
            lines.addLast("${FORMAT.format(Date())} $message")
            // Drops the oldest entries so no more than MAX lines remain; with 400 lines already
            // stored, the next trace evicts the first one.
            while (lines.size > MAX) {
                lines.removeFirst()
            }
        }
    }

    /**
     * Joins the retained lines oldest first; an empty log gives an empty string.
     */
    suspend fun snapshot(): String = mutex.withLock {
        lines.joinToString(separator = "\n")
    }

    suspend fun clear() {
        mutex.withLock { lines.clear() }
    }

    companion object {
        private const val MAX = 400
        private val FORMAT = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    }
}
