package net.norvezo.photos.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.norvezo.photos.AppContainer
import net.norvezo.photos.R
import net.norvezo.photos.core.backup.IndexSyncer

/**
 * Offers the indexes found on the attached library for adoption as this
 * device's own, or declining them to start fresh.
 */
@Composable
internal fun ColumnScope.BackupStatusIndexSection(
    pendingIndex: List<IndexSyncer.RemoteIndexCandidate>,
    container: AppContainer,
) {
    // Heading row with a null onClick, so it only explains the choice and cannot be tapped.
    ProfileNavRow(
        icon = Icons.Outlined.History,
        title = stringResource(R.string.index_claim_body),
        onClick = null,
        destructive = false,
    )
    // Row and trailing button both adopt the same candidate. The summary is asset count then
    // resource done count, e.g. "120 / 80".
    pendingIndex.forEach { cand ->
        // Fall back to the device id when no device name was recorded
        val display = cand.deviceName.ifBlank { cand.deviceId }
        ProfileNavRow(
            icon = Icons.Outlined.History,
            title = display,
            subtitle = "${cand.assetCount} / ${cand.resourceDoneCount}",
            onClick = { container.backup.adoptIndex(cand) },
        ) {
            TextButton(onClick = { container.backup.adoptIndex(cand) }) { Text(stringResource(R.string.adopt_index)) }
        }
    }
    // Shown even when the list is empty, so declining stays possible.
    ProfileNavRow(
        icon = Icons.Outlined.Replay,
        title = stringResource(R.string.start_fresh),
        onClick = { container.backup.declineIndexAdoption() },
        showChevron = false,
    )
}
