/*
 * Shows the profile area as a modal bottom sheet that switches between sub-screens by reassigning
 * one remembered destination value. ProfileSheet holds that value and gives each screen back and
 * forward callbacks that set it. ProfileHome is the root page: it reads usage, cloud, backup and
 * license state from LocalContainer and turns it into summary strings. It shows those strings in a
 * usage card and in sections of rows that lead to the sub-screens. LicenseSection and UsageCard
 * only display what ProfileHome passes them.
 */
package net.norvezo.photos.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.norvezo.photos.LocalContainer
import net.norvezo.photos.R
import net.norvezo.photos.core.license.LicenseUiStatus
import net.norvezo.photos.core.storage.StorageProvider
import net.norvezo.photos.core.util.Formatters
import net.norvezo.photos.ui.theme.AzaleaTheme

/** "我的" Sheet：根页 + 各子页导航。 */

private val SheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)

/**
 * Hosts the sheet and routes between sub-screens; both the sheet's own dismiss request and the
 * home page's close button call the caller's onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileSheet(onDismiss: () -> Unit) {
    // skipPartiallyExpanded = true opens the sheet fully expanded, with no half-height stop in
    // between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Plain remember, not rememberSaveable, so the destination starts at Home whenever the sheet
    // enters composition again and is not kept across configuration changes.
    var dest by remember { mutableStateOf(ProfileDest.Home) }
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // 许可入口仅在 requiresLicense 时显示
    val showLicense = LocalContainer.current.license.requiresLicense

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = SheetShape,
        containerColor = AzaleaTheme.background,
        tonalElevation = 0.dp,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // The box has a fixed height of 92% of the screen, for example 736dp on an 800dp screen,
        // so every sub-screen gets the same height whatever its content.
        Box(Modifier.fillMaxWidth().height(screenHeight * 0.92f)) {
            // Changing dest swaps the whole branch, so the previous screen leaves composition and
            // its remembered state is dropped.
            when (dest) {
                // onLicense is null when no license is required, and ProfileHome then hides the
                // license section in both of its possible positions.
                ProfileDest.Home -> ProfileHome(
                    onClose = onDismiss,
                    onStorage = { dest = ProfileDest.Storage },
                    onBackup = { dest = ProfileDest.Backup },
                    onDeclarations = { dest = ProfileDest.Declarations },
                    onFeedback = { dest = ProfileDest.Feedback },
                    onLicense = if (showLicense) {
                        { dest = ProfileDest.License }
                    } else null,
                )
                ProfileDest.Storage -> StorageProfileListScreen(onBack = { dest = ProfileDest.Home })
                // Backup is the only branch with children of its own: Diagnostics and Restore
                // return to Backup rather than Home, giving a two-level back path.
                ProfileDest.Backup -> BackupStatusScreen(
                    onBack = { dest = ProfileDest.Home },
                    onDiagnostics = { dest = ProfileDest.Diagnostics },
                    onRestore = { dest = ProfileDest.Restore },
                )
                ProfileDest.Restore -> LibraryRestoreScreen(onBack = { dest = ProfileDest.Backup })
                ProfileDest.Declarations -> DeclarationsScreen(onBack = { dest = ProfileDest.Home })
                ProfileDest.Feedback -> FeedbackScreen(onBack = { dest = ProfileDest.Home })
                // Form shows the same storage list as Storage, and its back also returns to Home.
                ProfileDest.Form -> StorageProfileListScreen(onBack = { dest = ProfileDest.Home })
                ProfileDest.Diagnostics -> BackupDiagnosticsScreen(onBack = { dest = ProfileDest.Backup })
                ProfileDest.License -> LicenseScreen(onBack = { dest = ProfileDest.Home })
            }
        }
    }
}

/**
 * Builds the root page from container flows and turns raw numbers into display strings; each
 * collectAsState recomposes the page when its flow emits.
 */
@Composable
private fun ProfileHome(
    onClose: () -> Unit,
    onStorage: () -> Unit,
    onBackup: () -> Unit,
    onDeclarations: () -> Unit,
    onFeedback: () -> Unit,
    onLicense: (() -> Unit)?,
) {
    val container = LocalContainer.current
    val context = LocalContext.current
    val localBytes by container.usage.localBytes.collectAsState()
    val assetCount by container.usage.assetCount.collectAsState()
    val backedUpBytes by container.usage.backedUpBytes.collectAsState()
    val isScanning by container.usage.isScanning.collectAsState()
    val scanned by container.usage.scanned.collectAsState()
    val scanTotal by container.usage.scanTotal.collectAsState()
    val settings by container.cloud.settings.collectAsState()
    val snapshot by container.backup.snapshot.collectAsState()
    val profile = container.cloud.activeProfile
    // The fraction is clamped before the percent is derived, so 1.07 gives 100 and a negative
    // value gives 0; toInt truncates, so 0.456 gives 45, not 46.
    val backedFraction = container.usage.backedUpFraction.toFloat().coerceIn(0f, 1f)
    val backedPct = (backedFraction * 100).toInt()

    // With no active profile the text says not configured; a blank name shows only the summary;
    // otherwise it shows the display name and the summary joined by a middle dot.
    val storageSummary = when {
        profile == null -> stringResource(R.string.not_configured)
        profile.name.isBlank() -> profile.summary(context)
        else -> "${profile.displayName(context)} · ${profile.summary(context)}"
    }
    // Shows calculating only while a scan runs and no assets are counted yet; once assetCount is
    // above zero the size and count appear even mid-scan.
    val usageSummary = if (assetCount == 0 && isScanning) {
        stringResource(R.string.calculating)
    } else {
        "${Formatters.bytes(localBytes)} · ${Formatters.itemCount(context, assetCount)}"
    }
    // Branch order matters: scan progress wins whenever a scan has a known total, for example 120
    // of 500. With no local bytes the percentage is left out. Otherwise the wording depends on
    // whether the provider is USB or a cloud provider.
    val backupSummary = when {
        isScanning && scanTotal > 0 ->
            stringResource(R.string.scanning_usage_fmt, scanned, scanTotal)
        localBytes <= 0L ->
            stringResource(R.string.backed_up_fmt, Formatters.bytes(backedUpBytes))
        settings.provider == StorageProvider.Usb ->
            stringResource(R.string.device_backed_up_fmt, Formatters.bytes(backedUpBytes), backedPct)
        else ->
            stringResource(R.string.cloud_backed_up_fmt, Formatters.bytes(backedUpBytes), backedPct)
    }
    // snapshot serves only as the remember key, so statusSummary is read again only when the
    // backup snapshot changes.
    val backupStatus = remember(snapshot) { container.backup.statusSummary }
    val licenseStatus by container.license.status.collectAsState()
    // Whether the license is active decides where the license card appears: above all sections
    // when inactive, after About when active.
    val isLicensed = licenseStatus is LicenseUiStatus.Licensed
    val scrollState = rememberScrollState()

    // Keyed on Unit, refresh runs each time ProfileHome enters composition, which includes every
    // return to Home from a sub-screen.
    LaunchedEffect(Unit) { container.usage.refresh() }

    Column(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
    ) {
        // 顶栏：标题 + 关闭
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 8.dp, top = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.profile_title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onClose) { ProfileCloseLabel() }
        }
        // weight(1f) comes before verticalScroll, so only this column scrolls within the height
        // left under the title row, and the title row stays in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The fraction and percent passed here both come from the same clamped value, so the
            // bar and the pill agree.
            UsageCard(
                headline = usageSummary,
                caption = backupSummary,
                fraction = backedFraction,
                percent = backedPct,
            )

            // 未授权时许可卡片排在最前
            if (onLicense != null && !isLicensed) LicenseSection(licenseStatus, onLicense)

            ProfileSection(title = stringResource(R.string.backup_storage)) {
                ProfileNavRow(
                    icon = Icons.Outlined.Cloud,
                    title = stringResource(R.string.backup_storage_config),
                    subtitle = storageSummary,
                    onClick = onStorage,
                    false,
                )
            }
            ProfileSection(title = stringResource(R.string.backup)) {
                ProfileNavRow(
                    icon = Icons.Outlined.Backup,
                    title = stringResource(R.string.auto_backup),
                    subtitle = backupStatus,
                    onClick = onBackup,
                    false,
                )
            }
            ProfileSection(title = stringResource(R.string.about)) {
                ProfileNavRow(
                    icon = Icons.Outlined.Description,
                    title = stringResource(R.string.declarations),
                    onClick = onDeclarations,
                )
                ProfileNavRow(
                    icon = Icons.Outlined.Feedback,
                    title = stringResource(R.string.feedback),
                    onClick = onFeedback,
                )
                ProfileMetaRow(
                    icon = Icons.Outlined.Info,
                    title = stringResource(R.string.version),
                    value = "1.2.1",
                )
                ProfileMetaRow(
                    icon = Icons.Outlined.Tag,
                    title = stringResource(R.string.build),
                    value = "29",
                    false,
                )
            }

            // 已授权时许可卡片排在「关于」之后
            if (onLicense != null && isLicensed) LicenseSection(licenseStatus, onLicense)

            // Adds bottom space so the last section does not sit flush against the end of the
            // scrolled content.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Any status other than Licensed, whatever its kind, shows the same inactive text; a Licensed
 * status shows its email.
 */
@Composable
private fun LicenseSection(status: LicenseUiStatus, onLicense: () -> Unit) {
    ProfileSection(title = stringResource(R.string.license_section)) {
        ProfileNavRow(
            icon = Icons.Outlined.Info,
            title = stringResource(R.string.license_title),
            subtitle = when (status) {
                is LicenseUiStatus.Licensed -> status.email
                else -> stringResource(R.string.license_inactive)
            },
            onClick = onLicense,
            false,
        )
    }
}

/**
 * The card does not derive percent from fraction; the caller must pass values that match, or the
 * pill and the bar will disagree.
 */
@Composable
private fun UsageCard(headline: String, caption: String, fraction: Float, percent: Int) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = profileCardShape,
        color = Color.White,
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 72dp tile holds a 64dp image, leaving a 4dp margin of the theme background
                // on each side.
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(AzaleaTheme.background),
                    contentAlignment = Alignment.Center,
                ) {
                    // 应用图标（前景图）
                    Image(
                        painter = painterResource(R.mipmap.ic_launcher_foreground),
                        contentDescription = null,
                        modifier = Modifier
                            .size(64.dp)
                            .clip(RoundedCornerShape(16.dp)),
                    )
                }
                Spacer(Modifier.width(16.dp))
                // weight(1f) lets the label column take the free width, which pushes the percent
                // pill to the end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.photos_videos),
                        style = MaterialTheme.typography.labelLarge,
                        color = profileMuted,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = headline,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // 百分比胶囊
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = AzaleaTheme.accent.copy(alpha = 0.12f),
                ) {
                    // The pill shows the whole-number percent through a format string resource, in
                    // the accent color on a 12% tint of that color.
                    Text(
                        text = stringResource(R.string.backed_up_percent_fmt, percent),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = AzaleaTheme.accent,
                    )
                }
            }
            // Separates the header row from the progress bar, which draws the same fraction the
            // pill shows as a number.
            Spacer(Modifier.height(20.dp))
            // 圆头进度条
            ProfileRoundedProgress(fraction = fraction)
            Spacer(Modifier.height(10.dp))
            // The caption is the backup summary chosen by ProfileHome, so it can be scan progress
            // rather than a backed-up amount.
            Text(
                text = caption,
                style = MaterialTheme.typography.bodySmall,
                color = profileMuted,
            )
        }
    }
}
