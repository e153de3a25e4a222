/*
 * Runs the viewer's share, favourite and delete actions as suspend calls that catch any failure
 * and put its message into a shared error state rather than letting it propagate.
 */
package net.norvezo.photos.ui.viewer

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import net.norvezo.photos.core.media.AssetActions
import net.norvezo.photos.core.media.MediaAsset

suspend fun shareAsset(
    context: Context,
    asset: MediaAsset,
    activity: Activity,
    exporting: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Stays true while export and share run; the finally block clears it whether they succeed,
    // fail or are cancelled, so the share spinner stops.
    exporting.value = true
    try {
        val file = AssetActions.exportForSharing(context, asset)
        AssetActions.shareFile(activity, file, asset.mimeType)
    } catch (err: Throwable) {
        error.value = err.message
    } finally {
        exporting.value = false
    }
}

suspend fun toggleFavorite(
    context: Context,
    asset: MediaAsset,
    error: MutableState<String?>,
) {
    try {
        // Asks for the opposite of the flag the asset holds at call time.
        AssetActions.setFavorite(context, asset, !asset.isFavorite)
    } catch (err: Throwable) {
        error.value = err.message
    }
}

suspend fun deleteAsset(
    activity: Activity,
    asset: MediaAsset,
    error: MutableState<String?>,
) {
    try {
        // The single asset is wrapped in a list for the batch delete call.
        AssetActions.delete(activity, listOf(asset))
    } catch (err: Throwable) {
        error.value = err.message
    }
}
