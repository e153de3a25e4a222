/*
 * Immutable snapshot of a running restore: phase label, counters, the file in progress and the
 * last error.
 */
package net.norvezo.photos.core.backup

data class RestoreProgress(
    val isRunning: Boolean = false,
    val phase: String = "",
    val total: Int = 0,
    val skipped: Int = 0,
    val imported: Int = 0,
    val failed: Int = 0,
    val currentFilename: String? = null,
    val lastError: String? = null,
    /**
     * 本次恢复是否按 iOS 库（含 HEIC/HEIF/MOV）处理。
     */
    val isIosLibrary: Boolean = false,
)
