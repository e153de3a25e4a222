/*
 * Converts between resource states and their stored strings; from scans entries in declaration
 * order and returns the first exact, case-sensitive raw match.
 */
package net.norvezo.photos.core.backup

/**
 * 备份资源状态；[raw] 为其字符串形式，未知字符串按 Pending 处理。
 */
enum class BackupResourceState(val raw: String) {
    Pending("pending"),
    Uploading("uploading"),
    Done("done"),
    Failed("failed"),
    Skipped("skipped");

    companion object {
        fun from(raw: String): BackupResourceState =
            entries.firstOrNull { it.raw == raw } ?: Pending
    }
}
