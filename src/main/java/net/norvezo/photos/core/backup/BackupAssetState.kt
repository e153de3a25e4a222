/*
 * Backup states, each stored as a raw string.
 */
package net.norvezo.photos.core.backup

enum class BackupAssetState(val raw: String) {
    Pending("pending"),
    ResourcesEnumerated("resources_enumerated"),
    Done("done"),
    Failed("failed"),
    Skipped("skipped");

    companion object {
        /**
         * Unknown raw strings map to Pending instead of throwing.
         */
        fun from(raw: String): BackupAssetState =
            entries.firstOrNull { it.raw == raw } ?: Pending
    }
}
