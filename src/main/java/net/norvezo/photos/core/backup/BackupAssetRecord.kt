/*
 * Per-asset backup row that pairs a BackupAssetState with the asset's metadata, a retry count, the
 * last error text and an update timestamp.
 */
package net.norvezo.photos.core.backup

data class BackupAssetRecord(
    val localIdentifier: String,
    val state: BackupAssetState,
    val mediaType: Int,
    val mediaSubtypes: Int,
    val creationDate: Long?,
    val modificationDate: Long?,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val duration: Double,
    val isFavorite: Boolean,
    val attempts: Int,
    val lastError: String?,
    val updatedAt: Long
)
