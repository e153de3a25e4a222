package net.norvezo.photos.core.media

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.norvezo.photos.R

/**
 * Write-back and sharing operations on [MediaAsset]. The suspending actions
 * switch to their own dispatcher ([Dispatchers.IO] for favorites and export,
 * [Dispatchers.Main] for delete) and must be called from a coroutine.
 */
object AssetActions {

    /** Set/clear the MediaStore favorite flag. API < 30 throws. */
    suspend fun setFavorite(context: Context, asset: MediaAsset, favorite: Boolean) {
        // Checked before switching threads, so older devices fail at once with ActionException
        // instead of attempting the update.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            throw ActionException("Favorites require Android 11+")
        }
        withContext(Dispatchers.IO) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_FAVORITE, if (favorite) 1 else 0)
            }
            val rows = context.contentResolver.update(asset.uri, values, null, null)
            // Zero rows means the write was not applied. Only an Activity can show the consent
            // dialog, so any other context returns with the flag unchanged.
            if (rows <= 0) {
                // Update didn't hit the row: ask the user for consent instead.
                if (context is Activity) {
                    val pi = MediaStore.createFavoriteRequest(
                        context.contentResolver,
                        listOf(asset.uri),
                        favorite,
                    )
                    // The user's answer arrives in the Activity's onActivityResult under request
                    // code 4101.
                    context.startIntentSenderForResult(pi.intentSender, 4101, null, 0, 0, 0)
                }
            }
        }
    }

    /**
     * Permanently delete assets. On API 30+ routes through
     * [MediaStore.createDeleteRequest] for user consent; below, deletes directly.
     *
     * The caller must be an [Activity] so we can `startIntentSenderForResult`.
     */
    suspend fun delete(activity: Activity, assets: List<MediaAsset>) {
        if (assets.isEmpty()) return
        withContext(Dispatchers.Main) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val pi = MediaStore.createDeleteRequest(
                    activity.contentResolver,
                    assets.map { it.uri },
                )
                // Nothing is deleted until the user consents; the result arrives under request
                // code 4102.
                activity.startIntentSenderForResult(pi.intentSender, 4102, null, 0, 0, 0)
            } else {
                for (asset in assets) {
                    activity.contentResolver.delete(asset.uri, null, null)
                }
            }
        }
    }

    /**
     * Copy [asset] into the app's cache directory so we can hand the user a
     * stable `content://` URI (via FileProvider) for the system share
     * sheet. The original MediaStore entry is untouched.
     */
    suspend fun exportForSharing(context: Context, asset: MediaAsset): File =
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "Sharing").apply { mkdirs() }
            // Keeping only the last path segment keeps the copy inside Sharing, e.g. "a/b.jpg"
            // becomes "b.jpg", and ".." falls back to share-<id>.
            val name = File(asset.displayName).name
                .takeUnless { it.isBlank() || it == "." || it == ".." }
                ?: "share-${asset.id}"
            val out = File(dir, name)
            if (out.exists()) out.delete()
            context.contentResolver.openInputStream(asset.uri)?.use { input ->
                out.outputStream().use { output -> input.copyTo(output) }
            } ?: throw ActionException(context.getString(R.string.no_export))
            out
        }

    /** Build a share Intent for a cached [file] (via FileProvider) and dispatch it. */
    fun shareFile(activity: Activity, file: File, mimeType: String) {
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            file,
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)))
    }

    class ActionException(message: String) : Exception(message)
}
