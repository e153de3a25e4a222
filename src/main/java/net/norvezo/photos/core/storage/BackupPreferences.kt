/*
 * Backup settings stored as one serializable value; any field absent when decoding takes its
 * default here.
 */
package net.norvezo.photos.core.storage

import kotlinx.serialization.Serializable

@Serializable
data class BackupPreferences(
    val autoBackupEnabled: Boolean = true,
    val allowCellular: Boolean = false,
    val backgroundBackupRequiresPower: Boolean = true,
    val liveActivityEnabled: Boolean = false,
)
