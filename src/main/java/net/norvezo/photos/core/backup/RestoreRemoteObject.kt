/*
 * Holds one remote backup object's checksum, key, resource type and optional metadata.
 */
package net.norvezo.photos.core.backup

data class RestoreRemoteObject(
    val contentMd5: String,
    val objectKey: String,
    val resourceType: Int,
    val originalFilename: String?,
    val role: String?,
    val assetKey: String?,
    val creationDate: Long?,
)
