/*
 * Byte size, media type and modification time for one asset identifier.
 */
package net.norvezo.photos.core.backup

data class AssetSizeRow(
    val localIdentifier: String,
    val byteSize: Long,
    val mediaType: Int,
    val modificationDate: Long
)
