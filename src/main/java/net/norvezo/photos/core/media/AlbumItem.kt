/*
 * Holds one album for display: its id, title, item count, an optional cover asset, and its kind.
 */
package net.norvezo.photos.core.media

data class AlbumItem(
    val id: String,
    val title: String,
    val count: Int,
    val cover: MediaAsset?,
    val kind: Kind,
) {
    enum class Kind {
        UserBucket,
        SmartRecents,
        SmartFavorites,
        SmartVideos,
        SmartScreenshots,
        SmartAnimated,
        SmartRecentlyAdded,
    }
}
