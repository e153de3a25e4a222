/*
 * Renders the backup progress block of the profile screen: a status summary row, an overall
 * progress bar, a grid of per-state counts, the file being transferred with its own bar, and the
 * last error if there is one. Every value shown is read from the passed BackupCounts and
 * BackupProgressSnapshot or from the backup's statusSummary, and nothing here changes state.
 */
package net.norvezo.photos.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.norvezo.photos.AppContainer
import net.norvezo.photos.R
import net.norvezo.photos.core.backup.BackupCounts
import net.norvezo.photos.core.backup.BackupProgressSnapshot
import net.norvezo.photos.ui.theme.AzaleaTheme

@Composable
fun ColumnScope.BackupStatusProgressSection(
    container: AppContainer,
    counts: BackupCounts,
    snapshot: BackupProgressSnapshot,
) {
    // Summary row with no subtitle and no click handler.
    ProfileNavRow(Icons.Outlined.Sync, container.backup.statusSummary, null, null, false, false)
    // Avoid dividing by zero when nothing has been indexed yet
    val total = counts.totalResources.coerceAtLeast(1)
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The overall fraction is done over total, so 30 of 120 gives 0.25. With nothing indexed,
        // total is 1 and the bar shows resourcesDone over 1.
        ProfileRoundedProgress(fraction = counts.resourcesDone / total.toFloat())
        Spacer(Modifier.height(16.dp))
        // Counts appear in this order: done, pending, uploading, waiting, failed.
        CountGrid(
            listOf(
                stringResource(R.string.counts_done) to counts.resourcesDone,
                stringResource(R.string.counts_pending) to counts.resourcesPending,
                stringResource(R.string.counts_uploading) to counts.resourcesUploading,
                stringResource(R.string.counts_waiting) to counts.resourcesWaitingICloud,
                stringResource(R.string.counts_failed) to counts.resourcesFailed,
            ),
        )
        // The current-file label and name appear only while a filename is set. This null check
        // also lets the name go straight into Text.
        if (snapshot.currentFilename != null) {
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.current_file), color = profileMuted, style = MaterialTheme.typography.labelLarge)
            Text(snapshot.currentFilename, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp), maxLines = 1)
            // When currentTotal is zero the per-file bar is skipped, which avoids dividing by
            // zero. Otherwise 512 of 2048 gives 0.25.
            if (snapshot.currentTotal > 0) {
                Spacer(Modifier.height(8.dp))
                ProfileRoundedProgress(
                    fraction = snapshot.currentTransferred / snapshot.currentTotal.toFloat(),
                )
            }
        }
        // The error text in the error color appears only when lastError is non-null.
        snapshot.lastError?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                it,
                color = AzaleaTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}
