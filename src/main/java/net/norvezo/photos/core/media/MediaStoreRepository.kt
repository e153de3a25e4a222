/*
 * Reads the image and video rows of the external MediaStore volume into MediaAsset values, newest
 * DATE_TAKEN first, through one query that returns either every row or the row with one _ID.
 * Albums are built in memory from that full list: user albums by grouping on bucket id, smart
 * albums through contains. loadAlbum filters with the same contains, so an album's count and its
 * contents agree. Each call queries the store again; nothing is cached.
 */
package net.norvezo.photos.core.media

import android.app.Application
import android.content.ContentUris
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import android.provider.MediaStore.MediaColumns
import net.norvezo.photos.R

/**
 * Images and videos of the shared media store, newest first. Under limited access the store itself
 * returns only the rows the user picked.
 */
class MediaStoreRepository(private val app: Application) {
    fun loadAll(): List<MediaAsset> = query(null)

    /**
     * Null when that _ID is not an image or video row, or the store does not return it.
     */
    fun asset(localIdentifier: String): MediaAsset? = query(localIdentifier).firstOrNull()

    fun loadAlbum(item: AlbumItem): List<MediaAsset> {
        // Taken once in seconds, the unit of dateModified, so every asset is judged against the
        // same instant.
        val now = System.currentTimeMillis() / 1000
        return loadAll().filter { contains(item.kind, item.id, it, now) }
    }

    /** User buckets in order of their newest item, then each non-empty smart album. */
    fun loadAlbums(): Pair<List<AlbumItem>, List<AlbumItem>> {
        val all = loadAll()
        val now = System.currentTimeMillis() / 1000
        // groupBy keeps the newest-first order, so each bucket's first asset is its newest and is
        // used as the cover. Rows with a null bucket id join no user album.
        val user = all.groupBy { it.bucketId }.mapNotNull { (id, assets) ->
            id?.let { AlbumItem(it, assets.first().bucketName.orEmpty(), assets.size, assets.first(), AlbumItem.Kind.UserBucket) }
        }
        val smart = SMART_TITLES.mapNotNull { (kind, title) ->
            // Smart album ids are the kind names, which never clash with numeric bucket ids.
            val assets = all.filter { contains(kind, kind.name, it, now) }
            if (assets.isEmpty()) null else AlbumItem(kind.name, app.getString(title), assets.size, assets.first(), kind)
        }
        return user to smart
    }

    /**
     * For UserBucket, id is matched against the bucket id; for the smart kinds it is ignored.
     */
    private fun contains(kind: AlbumItem.Kind, id: String, asset: MediaAsset, nowSec: Long): Boolean = when (kind) {
        AlbumItem.Kind.UserBucket -> asset.bucketId == id
        AlbumItem.Kind.SmartRecents -> true
        AlbumItem.Kind.SmartFavorites -> asset.isFavorite
        AlbumItem.Kind.SmartVideos -> asset.isVideo
        AlbumItem.Kind.SmartScreenshots -> asset.bucketName.equals("Screenshots", ignoreCase = true)
        AlbumItem.Kind.SmartAnimated -> asset.mimeType == "image/gif"
        // With RECENT_SECONDS of 2,592,000 and now at 1,000,000,000, a file modified at or after
        // 997,408,000 counts.
        AlbumItem.Kind.SmartRecentlyAdded -> asset.dateModified >= nowSec - RECENT_SECONDS
    }

    private fun query(id: String?): List<MediaAsset> {
        // Both media types are bound as arguments; an id adds an _ID match.
        var selection = "${FileColumns.MEDIA_TYPE} IN (?, ?)"
        val args = mutableListOf(FileColumns.MEDIA_TYPE_IMAGE.toString(), FileColumns.MEDIA_TYPE_VIDEO.toString())
        if (id != null) {
            selection += " AND ${MediaColumns._ID} = ?"
            args += id
        }
        val out = mutableListOf<MediaAsset>()
        // A null cursor leaves the result empty.
        app.contentResolver.query(
            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
            PROJECTION,
            selection,
            args.toTypedArray(),
            "${MediaColumns.DATE_TAKEN} DESC",
        )?.use { c ->
            while (c.moveToNext()) {
                val rowId = c.getLong(0)
                val mediaType = c.getInt(3)
                val dateModified = c.getLong(5)
                // The asset's uri is built on its type's own collection rather than the Files uri
                // the query used.
                val collection = if (mediaType == FileColumns.MEDIA_TYPE_VIDEO) {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
                // Example: a row with a null DATE_TAKEN and dateModified 1,700,000,000 gets
                // dateTaken 1,700,000,000,000.
                out += MediaAsset(
                    id = rowId,
                    uri = ContentUris.withAppendedId(collection, rowId),
                    displayName = c.getString(1).orEmpty(),
                    mimeType = c.getString(2) ?: "application/octet-stream",
                    mediaType = mediaType,
                    // Rows without a capture time (screenshots, downloads) fall back to their file time.
                    dateTaken = if (c.isNull(4)) dateModified * 1000 else c.getLong(4),
                    dateModified = dateModified,
                    width = c.getInt(7),
                    height = c.getInt(8),
                    durationMs = c.getLong(9),
                    isFavorite = c.getInt(12) == 1,
                    isPending = c.getInt(13) == 1,
                    sizeBytes = c.getLong(6),
                    bucketId = c.getString(10),
                    bucketName = c.getString(11),
                )
            }
        }
        return out
    }

    companion object {
        /** "Recently added" holds files modified in the last 30 days. */
        private const val RECENT_SECONDS = 30L * 24 * 3600

        /**
         * A linked map, so loadAlbums lists smart albums in this order.
         */
        private val SMART_TITLES = linkedMapOf(
            AlbumItem.Kind.SmartRecents to R.string.album_recents,
            AlbumItem.Kind.SmartFavorites to R.string.album_favorites,
            AlbumItem.Kind.SmartVideos to R.string.album_videos,
            AlbumItem.Kind.SmartScreenshots to R.string.album_screenshots,
            AlbumItem.Kind.SmartAnimated to R.string.album_animated,
            AlbumItem.Kind.SmartRecentlyAdded to R.string.album_recently_added,
        )

        /**
         * query reads columns by position, so reordering this array changes every getter index
         * there.
         */
        private val PROJECTION = arrayOf(
            MediaColumns._ID,
            MediaColumns.DISPLAY_NAME,
            MediaColumns.MIME_TYPE,
            FileColumns.MEDIA_TYPE,
            MediaColumns.DATE_TAKEN,
            MediaColumns.DATE_MODIFIED,
            MediaColumns.SIZE,
            MediaColumns.WIDTH,
            MediaColumns.HEIGHT,
            MediaColumns.DURATION,
            MediaColumns.BUCKET_ID,
            MediaColumns.BUCKET_DISPLAY_NAME,
            MediaColumns.IS_FAVORITE,
            MediaColumns.IS_PENDING,
        )
    }
}
