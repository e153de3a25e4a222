/*
 * Draws the backup preference switches, each bound to one field of the shared BackupPreferences
 * state. Every toggle copies the current prefs.value with one field changed and passes the whole
 * object to container.cloud.savePreferences. The auto-backup toggle also starts or pauses backup.
 * Whether the cellular switch appears depends on the storage settings state.
 */
package net.norvezo.photos.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.BatteryChargingFull
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.SignalCellularAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import net.norvezo.photos.AppContainer
import net.norvezo.photos.R
import net.norvezo.photos.core.storage.BackupPreferences
import net.norvezo.photos.core.storage.CloudStorageSettings
import net.norvezo.photos.core.storage.StorageProvider

/** 上传偏好开关：自动上传 / 移动网络 / 仅充电 / 进度通知。 */
internal class BackupPreferenceSwitches(
    private val container: AppContainer,
    private val prefs: State<BackupPreferences>,
    private val settings: State<CloudStorageSettings>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // Saves the preference first, then calls backup.start with the reason "toggle-on" when
        // switched on, or backup.pause when switched off.
        ProfileSwitchRow(
            icon = Icons.Outlined.Backup,
            title = stringResource(R.string.auto_backup_switch),
            checked = prefs.value.autoBackupEnabled,
            onCheckedChange = {
                container.cloud.savePreferences(prefs.value.copy(autoBackupEnabled = it))
                if (it) container.backup.start("toggle-on") else container.backup.pause()
            },
        )

        // 仅在非 USB 存储时显示移动网络开关
        if (settings.value.provider != StorageProvider.Usb) {
            // Reached only when the provider is not Usb; with Usb storage this switch is hidden
            // and allowCellular keeps its saved value.
            ProfileSwitchRow(
                icon = Icons.Outlined.SignalCellularAlt,
                title = stringResource(R.string.allow_cellular),
                checked = prefs.value.allowCellular,
                onCheckedChange = {
                    container.cloud.savePreferences(prefs.value.copy(allowCellular = it))
                },
            )
        }

        // As with the other toggles, copy keeps every other field, so switching this on changes
        // only backgroundBackupRequiresPower to true.
        ProfileSwitchRow(
            icon = Icons.Outlined.BatteryChargingFull,
            title = stringResource(R.string.require_power),
            checked = prefs.value.backgroundBackupRequiresPower,
            onCheckedChange = {
                container.cloud.savePreferences(
                    prefs.value.copy(backgroundBackupRequiresPower = it)
                )
            },
        )

        // This is the last switch in the group, so it is drawn with showDivider set to false.
        ProfileSwitchRow(
            icon = Icons.Outlined.Notifications,
            title = stringResource(R.string.progress_notification),
            checked = prefs.value.liveActivityEnabled,
            onCheckedChange = {
                container.cloud.savePreferences(
                    prefs.value.copy(liveActivityEnabled = it)
                )
            },
            showDivider = false,
        )
    }
}
