package net.norvezo.photos.core.media

import android.net.Uri
import android.provider.MediaStore

/**
 * One image or video row of MediaStore. dateTaken is in milliseconds, dateModified in seconds, as
 * MediaStore stores them.
 */
data class MediaAsset(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val mimeType: String,
    val mediaType: Int,
    val dateTaken: Long,
    val dateModified: Long,
    val width: Int,
    val height: Int,
    val durationMs: Long,
    val isFavorite: Boolean,
    val isPending: Boolean,
    val sizeBytes: Long,
    val bucketId: String?,
    val bucketName: String?,
) {
    /** The MediaStore _ID, which MediaStoreRepository.asset looks up again. */
    val localIdentifier: String get() = id.toString()

    val isVideo: Boolean get() = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
}
