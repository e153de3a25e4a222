/*
 * Draws the restore progress panel from a RestoreProgress snapshot. It shows a bar while a run
 * with a known total is active, the skipped, imported and failed counts, the current file name,
 * the last error and a closing done or cancelled note. ProgressContent wraps the snapshot in
 * remembered State and calls the holder's invoke inside the caller's column.
 */
package net.norvezo.photos.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.norvezo.photos.R
import net.norvezo.photos.core.backup.RestoreProgress
import net.norvezo.photos.ui.theme.AzaleaTheme

private class LibraryRestoreScreenProgress(
    private val progress: State<RestoreProgress>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            // The bar appears only while running with a positive total; for example skipped 30,
            // imported 60 and failed 10 of 200 gives 100/200 = 0.5, and 210 processed of 200 is
            // capped to 1.0.
            if (progress.value.isRunning && progress.value.total > 0) {
                // Share of processed items, capped at the total.
                val fraction = (
                    progress.value.skipped +
                        progress.value.imported +
                        progress.value.failed
                    ).toFloat().coerceAtMost(progress.value.total.toFloat()) /
                    progress.value.total.coerceAtLeast(1)
                ProfileRoundedProgress(
                    fraction = fraction,
                )
                Spacer(Modifier.height(12.dp))
            }
            // The counts line is drawn in every state, including before any run and after one
            // ends.
            Text(
                text = stringResource(
                    R.string.restore_progress_fmt,
                    progress.value.skipped,
                    progress.value.imported,
                    progress.value.failed,
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The file name is hidden once the run stops, even if the snapshot still holds one.
            progress.value.currentFilename.takeIf { progress.value.isRunning }?.let { name ->
                Spacer(Modifier.height(6.dp))
                Text(
                    text = name,
                    style = MaterialTheme.typography.bodySmall,
                    color = profileMuted,
                    maxLines = 1,
                )
            }
            // An error stays visible whether or not a run is active, until the snapshot's
            // lastError is null.
            progress.value.lastError?.let { msg ->
                Spacer(Modifier.height(6.dp))
                Text(
                    text = msg,
                    style = MaterialTheme.typography.bodySmall,
                    color = AzaleaTheme.colorScheme.error,
                )
            }
            // Only the phase strings "done" and "cancelled" add a closing note, and only once the
            // run has stopped; any other phase adds nothing.
            if (!progress.value.isRunning && progress.value.phase == "done") {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = stringResource(R.string.restore_done),
                    style = MaterialTheme.typography.bodySmall,
                    color = profileMuted,
                )
            } else if (!progress.value.isRunning && progress.value.phase == "cancelled") {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = stringResource(R.string.restore_cancelled),
                    style = MaterialTheme.typography.bodySmall,
                    color = profileMuted,
                )
            }
        }
    }

}

@Composable
internal fun ColumnScope.ProgressContent(progress: RestoreProgress) =
    with(LibraryRestoreScreenProgress(rememberUpdatedState(progress))) { invoke() }
