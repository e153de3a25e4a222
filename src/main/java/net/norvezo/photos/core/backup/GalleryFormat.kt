package net.norvezo.photos.core.backup

import kotlinx.serialization.Serializable

/**
 * index/gallery.meta.json at the target root: which layout the target holds and which device last
 * synced an index to it.
 */
object GalleryFormat {
    /** media/YYYY/MM/<md5>/<name>.<ext> objects with index/<deviceId>/ manifests. */
    const val VERSION = 1

    @Serializable
    data class Meta(
        val formatVersion: Int,
        val deviceId: String,
        val updatedAt: Long,
    ) {
        companion object {
            fun make(deviceId: String) = Meta(VERSION, deviceId, System.currentTimeMillis() / 1000)
        }
    }
}
