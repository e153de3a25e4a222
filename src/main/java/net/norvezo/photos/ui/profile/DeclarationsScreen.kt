/*
 * Renders a read-only declarations page inside ProfileScaffold, with DeclarationCard blocks for
 * login, features, backup and region around a ProfileSection that lists the storage backends as
 * ProfileNavRow entries. Only the three cloud rows get click handlers, and these call the private
 * Context.openLink extension to open an external web page. The intro, Samba and USB rows pass
 * onClick = null and hide the chevron, so they act as plain labels with optional subtitles.
 */
package net.norvezo.photos.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Usb
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.norvezo.photos.R

/**
 * 声明页：展示登录、功能、备份、地区等声明，并逐项列出支持的存储后端（腾讯云 COS、阿里云 OSS、AWS S3、Samba、USB）。
 */
@Composable
fun DeclarationsScreen(onBack: () -> Unit) {
    // The context is read once during composition because the click lambdas run later, outside
    // composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    ProfileScaffold(stringResource(R.string.declarations), onBack) {
        DeclarationCard(
            icon = Icons.Outlined.PersonOff,
            title = stringResource(R.string.decl_login_header),
            body = stringResource(R.string.decl_login_body),
        )
        DeclarationCard(
            icon = Icons.Outlined.PhotoLibrary,
            title = stringResource(R.string.decl_feature_header),
            body = stringResource(R.string.decl_feature_body),
        )
        DeclarationCard(
            icon = Icons.Outlined.Backup,
            title = stringResource(R.string.decl_backup_header),
            body = stringResource(R.string.decl_backup_body),
        )
        // 存储后端清单
        ProfileSection(stringResource(R.string.decl_backends_header)) {
            // With a null onClick and no chevron, this first row acts as a caption for the list
            // below it.
            ProfileNavRow(
                icon = Icons.Outlined.Info,
                title = stringResource(R.string.decl_backends_intro),
                onClick = null,
                showChevron = false,
            )
            // The cloud rows keep the default chevron, which marks them as the only entries in the
            // list that respond to a tap.
            ProfileNavRow(
                icon = Icons.Outlined.Cloud,
                title = stringResource(R.string.provider_cos),
                onClick = { ctx.openLink("https://cloud.tencent.com/product/cos") },
            )
            ProfileNavRow(
                icon = Icons.Outlined.Cloud,
                title = stringResource(R.string.provider_oss),
                onClick = { ctx.openLink("https://www.aliyun.com/product/oss") },
            )
            ProfileNavRow(
                icon = Icons.Outlined.Cloud,
                title = stringResource(R.string.provider_s3),
                onClick = { ctx.openLink("https://aws.amazon.com/cn/campaigns/s3/") },
            )
            ProfileNavRow(
                icon = Icons.Outlined.Lan,
                title = stringResource(R.string.provider_samba),
                subtitle = stringResource(R.string.decl_backends_samba_note),
                onClick = null,
                showChevron = false,
            )
            // This is the only row in the section that passes showDivider = false, because it ends
            // the list.
            ProfileNavRow(
                icon = Icons.Outlined.Usb,
                title = stringResource(R.string.provider_usb),
                subtitle = stringResource(R.string.decl_backends_usb_note),
                onClick = null,
                showDivider = false,
                showChevron = false,
            )
        }
        DeclarationCard(
            icon = Icons.Outlined.Public,
            title = stringResource(R.string.decl_region_header),
            body = stringResource(R.string.decl_region_body),
        )
    }
}

/** 以 ACTION_VIEW 打开外链。 */
private fun Context.openLink(url: String) {
    // The system chooses which app handles this ACTION_VIEW intent from the parsed web address.
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/** 一张声明卡片：图标 + 标题 + 正文。 */
@Composable
private fun DeclarationCard(icon: ImageVector, title: String, body: String) {
    ProfileCard {
        // This 8dp bottom padding adds to the body text's own 16dp bottom padding, giving 24dp
        // below the body.
        Column(modifier = Modifier.padding(bottom = 8.dp)) {
            // The header row reuses ProfileNavRow without click, divider or chevron, so the title
            // and body read as one block.
            ProfileNavRow(
                icon = icon,
                title = title,
                onClick = null,
                showDivider = false,
                showChevron = false,
            )
            // The 70dp start inset, against 16dp at the end, shifts the body right of the header's
            // icon. Changing the icon size or spacing in ProfileNavRow may mean this value must
            // change too.
            Text(
                text = body,
                style = MaterialTheme.typography.bodyMedium,
                color = profileMuted,
                modifier = Modifier.padding(start = 70.dp, end = 16.dp, bottom = 16.dp),
            )
        }
    }
}
