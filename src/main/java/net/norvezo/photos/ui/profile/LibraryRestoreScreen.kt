/*
 * Renders the restore-from-cloud screen from five collected state flows: cloud settings, backup
 * snapshot, restore preview, restore progress and photo library access. A `when` picks one of
 * three bodies. If cloud storage is not configured, it shows a not-configured row. If a backup is
 * in an active phase and no restore is running, it shows only a busy notice. Otherwise it shows
 * the summary, an optional iOS format switch, the action buttons and the progress. The small
 * composables at the end supply the rows used by those branches.
 */
package net.norvezo.photos.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.Transform
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import net.norvezo.photos.LocalContainer
import net.norvezo.photos.R
import net.norvezo.photos.core.backup.BackupPhase
import net.norvezo.photos.core.media.PhotoLibraryService
import net.norvezo.photos.ui.theme.AzaleaTheme

/**
 * 从云空间恢复到本机相册的页面；备份进行中时不提供恢复操作。
 */
@Composable
fun LibraryRestoreScreen(onBack: () -> Unit) {
    val container = LocalContainer.current
    val config by container.cloud.settings.collectAsState()
    val snapshot by container.backup.snapshot.collectAsState()
    val preview by container.restore.preview.collectAsState()
    val progress by container.restore.progress.collectAsState()
    val libraryAccess by container.library.access.collectAsState()
    val scope = rememberCoroutineScope()
    // This is held with `remember`, not `rememberSaveable`, so it goes back to false whenever the
    // screen leaves composition; its value reaches the restore only through
    // `RestoreActionsContent`.
    var convertIosFormats by remember { mutableStateOf(false) }
    // Only these five phases count as busy; any other phase of the snapshot leaves the restore
    // controls available.
    val backupBusy = snapshot.phase == BackupPhase.Scanning ||
        snapshot.phase == BackupPhase.Uploading ||
        snapshot.phase == BackupPhase.Verifying ||
        snapshot.phase == BackupPhase.SyncingIndex ||
        snapshot.phase == BackupPhase.WaitingFile
    // 进入时准备恢复预览（未配置或恢复进行中时跳过，失败时忽略）
    LaunchedEffect(config.isConfigured, progress.isRunning) {
        // The effect is keyed on both values, so it runs again when configuration turns on or when
        // a running restore stops; the preview is therefore requested anew after each restore
        // ends.
        if (!config.isConfigured || progress.isRunning) return@LaunchedEffect
        // Any exception from building the preview is swallowed, so a failure does not cancel
        // composition and the screen keeps rendering whatever the preview flow currently holds.
        runCatching {
            container.restore.preparePreview(container.cloud.sharedEngine())
        }
    }
    ProfileScaffold(
        title = stringResource(R.string.restore_to_library),
        onBack = onBack,
    ) {
        // This notice sits outside the `when`, so limited library access is reported in every
        // branch, including the not-configured one.
        if (libraryAccess == PhotoLibraryService.Access.Limited) {
            ProfileNotice(
                icon = Icons.Outlined.WarningAmber,
                message = stringResource(R.string.restore_limited_hint),
            )
        }
        when {
            !config.isConfigured -> {
                ProfileSection { NotConfigured() }
            }
            // The `!progress.isRunning` guard keeps the full restore UI on screen if a backup
            // phase begins while a restore is already running.
            backupBusy && !progress.isRunning -> {
                // 备份进行中时只显示提示
                ProfileSection { BackupBusy() }
            }
            else -> {
                ProfileSection(title = stringResource(R.string.restore_summary_title)) {
                    // `rememberUpdatedState` hands the child a State whose value follows the
                    // latest collected preview.
                    LibraryRestoreColumnContent(rememberUpdatedState(preview), scope, container)
                }
                // 仅当预览含可转换的 iOS 格式且未在恢复时显示该选项
                if (preview.hasConvertibleIosFormats && !progress.isRunning) {
                    ProfileSection {
                        IosFormatsContent(
                            selected = convertIosFormats,
                            onSelectedChange = { convertIosFormats = it },
                        )
                    }
                }
                ProfileSection {
                    RestoreActionsContent(
                        container = container,
                        backupBusy = backupBusy,
                        scope = scope,
                        progress = progress,
                        preview = preview,
                        convertIosFormats = convertIosFormats,
                    )
                }
                // The progress section outlives the run: for example, a cancelled run with total 0
                // still matches through phase "cancelled" and shows its final state.
                if (progress.isRunning || progress.total > 0 ||
                    progress.phase == "done" || progress.phase == "cancelled"
                ) {
                    ProfileSection(title = stringResource(R.string.restore_progress_title)) {
                        ProgressContent(progress)
                    }
                }
            }
        }
    }
}

@Composable
internal fun TextButtonLike(label: String, onClick: () -> Unit) {
    // A text button whose label is drawn in the theme accent colour at semibold weight.
    TextButton(onClick = onClick) {
        Text(label, color = AzaleaTheme.accent, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun NotConfigured() {
    // The row shown in place of all restore content when cloud storage is not configured.
    ProfileNavRow(icon = Icons.Outlined.CloudOff, title = stringResource(R.string.not_configured))
}

@Composable
internal fun BackupBusy() {
    ProfileNavRow(icon = Icons.Outlined.CloudSync, title = stringResource(R.string.restore_backup_busy))
}

@Composable
internal fun IosFormatsContent(selected: Boolean, onSelectedChange: (Boolean) -> Unit) {
    // Bound to the screen-level flag; there is no divider because this row sits alone in its
    // section.
    ProfileSwitchRow(
        icon = Icons.Outlined.Transform,
        title = stringResource(R.string.restore_convert_ios),
        subtitle = stringResource(R.string.restore_convert_ios_hint),
        checked = selected,
        onCheckedChange = onSelectedChange,
        showDivider = false,
    )
}
