/*
 * Adds four action rows to a profile column: resume backup, sync the index, restore to the
 * library, and retry failed items. Three rows call the container's backup object directly, while
 * restore goes through the caller's onRestore callback. Only the restore row depends on state: its
 * title, subtitle and click handler come from restoreProgress, backupBusy and whether cloud
 * storage is configured.
 */
package net.norvezo.photos.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.norvezo.photos.AppContainer
import net.norvezo.photos.R
import net.norvezo.photos.core.backup.RestoreProgress
import net.norvezo.photos.core.storage.CloudStorageSettings

@Composable
fun ColumnScope.BackupStatusActionsSection(
    container: AppContainer,
    scope: CoroutineScope,
    backupBusy: Boolean,
    onRestore: () -> Unit,
    restoreProgress: RestoreProgress,
    settings: CloudStorageSettings,
) {
    ProfileNavRow(
        icon = Icons.Outlined.PlayArrow,
        title = stringResource(R.string.continue_backup),
        onClick = {
            container.backup.start("manual")
        },
    )
    ProfileNavRow(
        icon = Icons.Outlined.Sync,
        title = stringResource(R.string.sync_index_now),
        onClick = {
            scope.launch { container.backup.syncIndexNow() }
        },
    )
    ProfileNavRow(
        icon = Icons.Outlined.CloudDownload,
        title = if (restoreProgress.isRunning) {
            stringResource(R.string.restore_running)
        } else {
            stringResource(R.string.restore_to_library)
        },
        subtitle = if (restoreProgress.isRunning || restoreProgress.total > 0) {
            stringResource(
                R.string.restore_progress_fmt,
                restoreProgress.skipped,
                restoreProgress.imported,
                restoreProgress.failed,
            )
        } else {
            null
        },
        onClick = if (settings.isConfigured && (!backupBusy || restoreProgress.isRunning)) {
            onRestore
        } else {
            null
        },
    )
    ProfileNavRow(
        icon = Icons.Outlined.Replay,
        title = stringResource(R.string.retry_failed),
        subtitle = null,
        onClick = {
            container.backup.retryFailed()
        },
        false,
    )
}
