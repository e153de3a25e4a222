/*
 * Renders the auto-backup screen by collecting the backup snapshot, cloud settings, preferences,
 * pending library and index choices and restore progress as Compose state, then stacking sections,
 * several of which appear only when their data is present. A busy flag derived from the backup
 * phase disables the manual run button and is also passed to the actions section. While the
 * storage provider is USB, a disposable effect keeps the window awake and returns ScreenOnDisposer
 * for cleanup. CountGrid and CountChip lay out label and number pairs in rows of equal-width
 * cells.
 */
package net.norvezo.photos.ui.profile

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Usb
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import net.norvezo.photos.R
import net.norvezo.photos.LocalContainer
import net.norvezo.photos.core.backup.BackupPhase
import net.norvezo.photos.core.storage.StorageProvider
import net.norvezo.photos.ui.theme.AzaleaTheme

/**
 * Backup status and controls. Counts, pending library and index choices, waiting and failed lists,
 * and the backup preferences all follow the backup and cloud state flows.
 */
@Composable
fun BackupStatusScreen(
    onBack: () -> Unit,
    onDiagnostics: () -> Unit,
    onRestore: () -> Unit,
) {
    val container = LocalContainer.current
    val context = LocalContext.current
    // The safe cast gives null when the context is not an Activity, and the keep-screen-on step is
    // then skipped.
    val activity = context as? Activity
    val snapshot by container.backup.snapshot.collectAsState()
    val settings by container.cloud.settings.collectAsState()
    val preferences by container.cloud.preferences.collectAsState()

    val pendingIndex by container.backup.pendingIndexCandidates.collectAsState()

    val pendingLibs by container.backup.pendingLibraries.collectAsState()
    val scope = rememberCoroutineScope()
    // Held across recompositions and handed to the library section as a MutableState, so the typed
    // library name is kept between recompositions of this screen.
    val newLibName = remember { mutableStateOf("") }

    val restoreProgress by container.restore.progress.collectAsState()
    val counts = snapshot.counts
    val fieldColors = OutlinedTextFieldDefaults.colors(
        cursorColor = AzaleaTheme.accent,
        focusedBorderColor = AzaleaTheme.accent,
        focusedLabelColor = AzaleaTheme.accent,
    )
    // Only these five phases count as busy, so in any other phase, such as AwaitingLibraryChoice,
    // the backup button stays enabled.
    val backupBusy = snapshot.phase == BackupPhase.Scanning ||
        snapshot.phase == BackupPhase.Uploading ||
        snapshot.phase == BackupPhase.Verifying ||
        snapshot.phase == BackupPhase.SyncingIndex ||
        snapshot.phase == BackupPhase.WaitingFile

    // USB transfers only progress while the app is in the foreground, so keep the screen on
    DisposableEffect(settings.provider) {
        // The effect is keyed on the provider, so switching providers disposes the old effect and
        // reruns this check; the returned ScreenOnDisposer is what Compose invokes on that key
        // change or when the screen leaves composition.
        if (settings.provider == StorageProvider.Usb && activity != null) {
            activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        ScreenOnDisposer(activity)
    }

    ProfileScaffold(stringResource(R.string.auto_backup), onBack) {
        if (snapshot.limitedAccessWarning) {
            ProfileNotice(Icons.Outlined.WarningAmber, stringResource(R.string.limited_backup_warning))
        }
        if (settings.provider == StorageProvider.Usb) {
            ProfileNotice(Icons.Outlined.Usb, stringResource(R.string.usb_need_foreground))
        }
        // Shown while libraries are pending, and also during the AwaitingLibraryChoice phase even
        // when the pending list is empty.
        if (pendingLibs.isNotEmpty() || snapshot.phase == BackupPhase.AwaitingLibraryChoice) {
            ProfileSection(stringResource(R.string.usb_libraries)) {
                BackupStatusLibrarySection(pendingLibs, container, newLibName, fieldColors)
            }
        }
        if (pendingIndex.isNotEmpty()) {
            ProfileSection(stringResource(R.string.index_claim_title)) {
                BackupStatusIndexSection(pendingIndex, container)
            }
        }
        ProfileSection(stringResource(R.string.summary)) {
            BackupStatusProgressSection(container, counts, snapshot)
        }
        ProfileSection {
            // runNow is launched in the composition-bound scope, so the coroutine is cancelled if
            // this screen leaves composition.
            Button(
                onClick = { scope.launch { container.backup.runNow() } },
                enabled = !backupBusy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.backup_now))
            }
            BackupStatusActionsSection(container, scope, backupBusy, onRestore, restoreProgress, settings)
        }
        ProfileSection {
            // The State holders from rememberUpdatedState give the switches the latest preferences
            // and settings, and the returned content is applied to this section's receiver.
            BackupPreferenceSwitches(container, rememberUpdatedState(preferences), rememberUpdatedState(settings))(this)
        }
        // Keyed on the snapshot, so the database query reruns only when the backup snapshot
        // changes, not on every recomposition.
        val waiting = remember(snapshot) { container.backup.database.icloudWaitingResources() }
        if (waiting.isNotEmpty()) {
            ProfileSection(stringResource(R.string.waiting_file_list)) {
                BackupWaitingList(waiting)(this)
            }
        }
        // Same snapshot key as the waiting list, so both lists refresh together after each backup
        // state change.
        val failed = remember(snapshot) { container.backup.database.failedResources() }
        if (failed.isNotEmpty()) {
            ProfileSection(stringResource(R.string.failed_list)) {
                BackupFailedList(failed, container)(this)
            }
        }
        ProfileSection {
            BackupDiagnosticsRow(onDiagnostics)(this)
        }
    }
}

@Composable
internal fun CountGrid(list: List<Pair<String, Int>>, perRow: Int = 3) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        list.chunked(perRow).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { (label, value) ->
                    CountChip(label, value, Modifier.weight(1f))
                }
                // Pads a short last row with weighted spacers so its chips keep the same column
                // widths; for example, five items with perRow 3 give rows of 3 and 2, and the
                // second row gets one spacer.
                repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun CountChip(label: String, value: Int, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = profileMuted)
        Spacer(Modifier.height(2.dp))
        Text(value.toString(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
}
