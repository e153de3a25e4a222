/*
 * Immutable snapshot of a planned restore: counts to write or skip, an iOS-format flag and error
 * text.
 */
package net.norvezo.photos.core.backup

data class RestorePreview(
    val isPreparing: Boolean = false,
    val photosToWrite: Int = 0,
    val videosToWrite: Int = 0,
    val skipped: Int = 0,
    val remoteTotal: Int = 0,
    val hasConvertibleIosFormats: Boolean = false,
    val lastError: String? = null,
)
