/*
 * Renders the restore screen's action button and starts or stops a restore through the container's
 * restore service. RestoreActionsContent wraps the incoming values in remembered State holders. It
 * then builds a LibraryRestoreScreenActions around them and calls its invoke in the caller's
 * column. The button chooses cancel or start from the current progress. A start launches
 * restoreLibrary in the supplied scope, which hands the shared engine and the format flag to the
 * restore run.
 */
package net.norvezo.photos.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.norvezo.photos.AppContainer
import net.norvezo.photos.R
import net.norvezo.photos.core.backup.RestorePreview
import net.norvezo.photos.core.backup.RestoreProgress
import net.norvezo.photos.ui.theme.AzaleaTheme

/**
 * Holds what the action bar reads; progress, preview and the format flag arrive as State, so reads
 * see the latest values passed to RestoreActionsContent.
 */
private class LibraryRestoreScreenActions(
    private val container: AppContainer,
    private val backupBusy: Boolean,
    private val scope: CoroutineScope,
    private val progress: State<RestoreProgress>,
    private val preview: State<RestorePreview>,
    private val convertIosFormats: State<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Action bar: cancel while a restore runs, otherwise start one.
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            if (progress.value.isRunning) {
                OutlinedButton(
                    onClick = { container.restore.requestCancel() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                ) {
                    Text(stringResource(R.string.backup_progress_cancel))
                }
            } else {
                // Start is allowed only when the preview has finished, reported no error and found
                // something to write, and no backup is running; for example 0 photos and 3 videos
                // enables it, while 0 and 0 disables it.
                val canStart = !preview.value.isPreparing &&
                    preview.value.lastError == null &&
                    (
                        preview.value.photosToWrite > 0 ||
                            preview.value.videosToWrite > 0
                        ) && !backupBusy
                Button(
                    onClick = {
                        scope.launch {
                            // Reading the State here takes the flag's latest composed value when
                            // the coroutine runs, not the value held when the click lambda was
                            // built.
                            restoreLibrary(container, convertIosFormats.value)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canStart,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AzaleaTheme.accent,
                    ),
                ) {
                    Text(stringResource(R.string.restore_action_title))
                }
            }
        }
    }

}

/**
 * Creates the action holder on each composition; rememberUpdatedState keeps one State per call
 * site and updates it with the new arguments.
 */
@Composable
internal fun ColumnScope.RestoreActionsContent(
    container: AppContainer,
    backupBusy: Boolean,
    scope: CoroutineScope,
    progress: RestoreProgress,
    preview: RestorePreview,
    convertIosFormats: Boolean,
) = with(
    LibraryRestoreScreenActions(
        container,
        backupBusy,
        scope,
        rememberUpdatedState(progress),
        rememberUpdatedState(preview),
        rememberUpdatedState(convertIosFormats),
    ),
) { invoke() }

/** Starts a run on the shared engine; like the preview on entry, a failure to get the engine is dropped. */
private suspend fun restoreLibrary(container: AppContainer, convertIosFormats: Boolean) {
    // runCatching also drops any exception thrown by the run itself, so nothing reaches the
    // launching scope.
    runCatching { container.restore.run(container.cloud.sharedEngine(), convertIosFormats) }
}
