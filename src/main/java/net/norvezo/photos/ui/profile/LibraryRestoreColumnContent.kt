/*
 * Renders the restore section of the profile screen from a RestorePreview state and picks one of
 * three views: a progress row while the preview is preparing, the error text with a compare-again
 * button, or the counts of photos and videos to write with a confirmation note. The button
 * launches refreshPreview on the caller's scope. refreshPreview asks the container's restore
 * component for a new preview, using the cloud's shared engine.
 */
package net.norvezo.photos.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.norvezo.photos.AppContainer
import net.norvezo.photos.R
import net.norvezo.photos.core.backup.RestorePreview
import net.norvezo.photos.ui.theme.AzaleaTheme

/** Restore section: preparing / error / comparison summary. Must be called in a [ColumnScope]. */
@Composable
internal fun ColumnScope.LibraryRestoreColumnContent(
    preview: State<RestorePreview>,
    scope: CoroutineScope,
    container: AppContainer,
) {
    // Branches are checked in order, so a preview that is preparing shows only the progress row
    // even if lastError is also set.
    when {
        preview.value.isPreparing -> {
            ProfileNavRow(
                icon = Icons.Outlined.CloudDownload,
                title = stringResource(R.string.restore_comparing)
            )
        }

        // Any non-null lastError takes this branch over the counts, even an empty message.
        preview.value.lastError != null -> {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                // preview.value is read again here, so the null check above does not smart-cast
                // it, and the empty fallback keeps the argument non-null.
                Text(
                    preview.value.lastError ?: "",
                    color = AzaleaTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(8.dp))
                TextButtonLike(stringResource(R.string.restore_compare_again)) {
                    // The work runs on the passed-in scope rather than in composition. The tap
                    // handler returns at once and ignores the result.
                    scope.launch { refreshPreview(container) }
                }
            }
        }

        else -> {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                Text(stringResource(R.string.restore_photos_to_write), color = profileMuted, style = MaterialTheme.typography.labelSmall)
                Text(
                    text = preview.value.photosToWrite.toString(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.restore_videos_to_write), color = profileMuted, style = MaterialTheme.typography.labelSmall)
                Text(
                    text = preview.value.videosToWrite.toString(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // The skipped line appears only for a positive count: 3 shows the formatted line,
                // and 0 shows nothing.
                if (preview.value.skipped > 0) {
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.restore_skipped_fmt, preview.value.skipped), color = profileMuted, style = MaterialTheme.typography.bodySmall)
                }
                // This shows only when both counts are zero. For example, 0 photos and 2 videos
                // does not show it.
                if (preview.value.photosToWrite == 0 && preview.value.videosToWrite == 0) {
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.restore_nothing), color = profileMuted, style = MaterialTheme.typography.bodySmall)
                }
                // The confirmation body shows in every non-error, non-preparing case, including
                // when there is nothing to write.
                Text(
                    stringResource(R.string.restore_confirm_body),
                    color = profileMuted,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}

/** "Compare again": the preview once more on the shared engine; like the one on entry, a failure is dropped. */
private suspend fun refreshPreview(container: AppContainer) {
    // sharedEngine() is called inside the block, so an exception from it is caught along with one
    // from preparePreview.
    runCatching { container.restore.preparePreview(container.cloud.sharedEngine()) }
}
