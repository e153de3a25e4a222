/*
 * Chooses what the app's root shows from the photo-library access state, which it reads from the
 * shared container and refreshes after every permission result. On first composition, a one-shot
 * effect refreshes access and requests permissions in a single system prompt: the library
 * permissions and, on Android 13 and later, the notification permission. It then asks the update
 * component for a pending sideload release. Browsable access leads to a two-tab browser, with a
 * banner when access is limited; otherwise the permission gate is shown, and the update dialog can
 * appear over either.
 */
package net.norvezo.photos.ui

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.norvezo.photos.LocalContainer
import net.norvezo.photos.R
import net.norvezo.photos.core.media.PhotoLibraryService
import net.norvezo.photos.core.update.SideloadRelease
import net.norvezo.photos.ui.albums.AlbumsScreen
import net.norvezo.photos.ui.library.LibraryGridScreen
import net.norvezo.photos.ui.theme.AzaleaTheme

/**
 * Top-level container: shows the permission gate or the browser depending on
 * library access, plus the sideload update dialog.
 */
@Composable
fun RootScreen() {
    val container = LocalContainer.current
    // collectAsState with no initial value only applies to a StateFlow, so access always holds the
    // flow's current value and each change recomposes this screen and everything under it.
    val access by container.library.access.collectAsState()
    val context = LocalContext.current
    // The cast throws if this screen is hosted by a context that is not an Activity; the activity
    // is needed below to open system settings and the photo picker.
    val activity = context as Activity
    // 运行时权限申请；结果回来后 refreshAccess() 把状态推给 gate。
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { container.library.refreshAccess() },
    )
    // 启动后查一次待安装的 sideload 版本。仅 pendingRelease() 返回 non-null 时弹对话框。
    val pendingUpdate = remember { mutableStateOf<SideloadRelease?>(null) }

    // Keyed on Unit, the effect runs once each time RootScreen enters composition, not on every
    // access change, so the automatic prompt and the update check are not repeated during
    // recomposition.
    LaunchedEffect(Unit) {
        container.library.refreshAccess()
        // Android 13+ 通知权限。
        // It joins the library's request: a second request while the first is pending is dropped.
        val notifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Below Android 13 the array is empty, so the concatenation below adds nothing and the
            // else-if branch launches nothing.
            emptyArray()
        }
        // 第一次进 App（DENIED 或 UNDETERMINED）自动触发系统权限对话框。
        if (access == PhotoLibraryService.Access.Denied ||
            access == PhotoLibraryService.Access.Undetermined
        ) {
            // For example, on Android 14 with access Denied, one launch asks for the library
            // permissions plus POST_NOTIFICATIONS. With browsable access on Android 14 only the
            // notification permission is asked; on Android 12 with browsable access nothing is
            // launched.
            permissionLauncher.launch(container.library.requiredPermissions() + notifications)
        } else if (notifications.isNotEmpty()) {
            permissionLauncher.launch(notifications)
        }
        // ActivityResultLauncher.launch returns without waiting for the user's answer, so this
        // line runs while the permission prompt may still be showing.
        pendingUpdate.value = container.updates.pendingRelease()
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = AzaleaTheme.background,
    ) {
        // canBrowse is the only switch between gate and browser; the full access value is passed
        // on so Browser can tell Limited apart.
        if (access.canBrowse) {
            Browser(access = access, activity = activity)
            // 仅按"已授权"分支决定是否展示 limited 文案（Browser 内部按需 nest）
        } else {
            // The gate's request asks for the library permissions only, without notifications; its
            // result still goes through the launcher's onResult and refreshAccess().
            PermissionGateScreen(
                accessState = access,
                onRequestPermission = {
                    permissionLauncher.launch(container.library.requiredPermissions())
                },
                onOpenSettings = {
                    container.library.openSystemSettings(activity)
                },
            )
        }

        // sideload 升级对话框。dismiss / 现在更新 都会清掉状态。
        val release = pendingUpdate.value
        // Reading pendingUpdate.value here subscribes this composition, so setting it to null in
        // any of the three handlers removes the dialog on the next recomposition.
        if (release != null) {
            // onDismissRequest covers back press and taps outside the dialog; like the later
            // button, it passes the release that is on screen to dismiss().
            AlertDialog(
                onDismissRequest = {
                    container.updates.dismiss(release)
                    pendingUpdate.value = null
                },
                title = { Text(text = "发现新版本") },
                text = { Text(text = release.releaseNotes.ifBlank { "(无 release notes)" }) },
                confirmButton = {
                    Text(
                        text = "现在更新",
                        modifier = Modifier.clickable {
                            // Reads the live state rather than the captured release. Opening the
                            // listing does not call dismiss(); it only clears the state so the
                            // dialog closes.
                            pendingUpdate.value?.let { container.updates.openListing(context) }
                            pendingUpdate.value = null
                        }.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = AzaleaTheme.accent,
                    )
                },
                dismissButton = {
                    Text(
                        text = "稍后",
                        modifier = Modifier.clickable {
                            // release is the non-null value captured when this branch composed, so
                            // dismiss() always receives the release that is shown.
                            container.updates.dismiss(release)
                            pendingUpdate.value = null
                        }.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = AzaleaTheme.textSecondary,
                    )
                },
            )
        }
    }
}

/**
 * 已授权时的主体：图库 / 相册 两个 Tab；Limited 访问时顶部加横幅。
 */
@Composable
private fun Browser(access: PhotoLibraryService.Access, activity: Activity) {
    val container = LocalContainer.current
    // Index 0 is the library and 1 is albums. remember keeps the index across recompositions, but
    // it restarts at 0 whenever Browser leaves and re-enters composition, for example when access
    // stops and then resumes allowing browsing.
    val tab = remember { mutableIntStateOf(0) }

    // 局限访问横幅 —— 顶部常驻（独立于 Scaffold），让用户清楚当前网格只显示用户选中的部分项。
    Column(modifier = Modifier.fillMaxSize()) {
        // Only Limited shows the banner; every other browsable state goes straight to the
        // Scaffold.
        if (access == PhotoLibraryService.Access.Limited) {
            LimitedBanner(
                onManage = { container.library.presentPhotoPicker(activity) },
                onAllowAll = { container.library.openSystemSettings(activity) },
            )
        }
        // It comes after the banner in the Column, so it is laid out beneath the banner.
        Scaffold(
            bottomBar = {
                NavigationBar(containerColor = AzaleaTheme.background) {
                    // The position of each label sets the item's selection check, its click target
                    // and its icon; with these two labels the index is only 0 or 1.
                    listOf("照片", "相册").forEachIndexed { index, label ->
                        NavigationBarItem(
                            selected = tab.intValue == index,
                            onClick = { tab.intValue = index },
                            icon = {
                                Icon(
                                    imageVector = when (index) {
                                        0 -> Icons.Default.GridView
                                        1 -> Icons.Default.Folder
                                        else -> Icons.Default.Add
                                    },
                                    contentDescription = label,
                                )
                            },
                            label = { Text(label) },
                        )
                    }
                }
            },
            containerColor = AzaleaTheme.background,
        ) { padding ->
            // tab 切换仅在 Library / Albums 之间。
            when (tab.intValue) {
                // The Scaffold's padding keeps the content clear of the bottom bar; any tab value
                // other than 0 shows albums.
                0 -> LibraryGridScreen(modifier = Modifier.padding(padding), showProfile = true)
                else -> AlbumsScreen(
                    modifier = Modifier.padding(padding),
                )
            }
        }
    }
}

/**
 * Draws a full-width tinted strip with the limited-access text and two actions; it holds no state
 * and only forwards clicks to the callbacks supplied by Browser.
 */
@Composable
private fun LimitedBanner(onManage: () -> Unit, onAllowAll: () -> Unit) {
    // Banner Surface 包裹：局限访问说明 + 两个按钮。
    val bannerColor = AzaleaTheme.accent.copy(alpha = 0.12f)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = bannerColor,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.limited_banner),
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // In Browser, onManage opens the photo picker to change the selection and
                // onAllowAll opens the system settings.
                TextButton(onClick = onManage) { Text("管理选择") }
                TextButton(onClick = onAllowAll) { Text("用全部最终") }
            }
        }
    }
}
