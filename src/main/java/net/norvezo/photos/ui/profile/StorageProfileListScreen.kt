/*
 * Shows the cloud-storage profiles held by the app container and lets the user open one or start a
 * new one. Each composition takes one of three exits. Without a license it shows only a purchase
 * prompt. While a profile sits in the editing state, it shows only the form for that profile.
 * Otherwise it shows the list with an add menu. The add menu and a row tap both feed the same
 * editing state, and the form's back action clears it to return to the list.
 */
package net.norvezo.photos.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.norvezo.photos.LocalContainer
import net.norvezo.photos.R
import net.norvezo.photos.core.storage.StorageProfile
import net.norvezo.photos.core.storage.StorageProvider
import net.norvezo.photos.ui.theme.AzaleaTheme

/** List of cloud-storage profiles; requires a license. */
@Composable
fun StorageProfileListScreen(onBack: () -> Unit) {
    val c = LocalContainer.current
    val ctx = LocalContext.current
    // Both flows are collected as state, so adding, removing or switching the active profile
    // recomposes the list and moves the check mark.
    val profiles by c.cloud.profiles.collectAsState()
    val activeId by c.cloud.activeProfileId.collectAsState()
    val licensed = c.license.isLicensed
    // Null means the list is shown; any profile, whether new from the menu or existing from a row,
    // switches the whole screen to its form.
    var editing by remember { mutableStateOf<StorageProfile?>(null) }
    var addMenu by remember { mutableStateOf(false) }
    var alert by remember { mutableStateOf<String?>(null) }

    // Unlicensed users never reach the list or the form, because the early return below skips
    // everything after this block.
    if (!licensed) {
        ProfileScaffold(stringResource(R.string.backup_storage), onBack) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.license_required_storage))
                TextButton(onClick = {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(c.license.purchaseUrl())))
                }) { Text(stringResource(R.string.license_purchase_cta)) }
            }
        }
        return
    }

    // Checked before the list is drawn, so while a form is open the list, its add menu and the
    // dialog are not composed at all.
    editing?.let { profile ->
        CloudStorageFormScreen(profile, onBack = { editing = null })
        return
    }

    ProfileScaffold(
        stringResource(R.string.backup_storage), onBack,
        actions = {
            IconButton(onClick = { addMenu = true }) { Icon(Icons.Outlined.Add, stringResource(R.string.add_storage)) }
            DropdownMenu(expanded = addMenu, onDismissRequest = { addMenu = false }) {
                // Choosing an item closes the menu and puts a fresh profile into editing, and on
                // recomposition the form replaces this screen.
                DropdownMenuItems(ctx, onClose = { addMenu = false }, onAdd = { editing = it })
            }
        },
    ) {
        // With no profiles an empty section is still drawn, but the footer appears only once at
        // least one profile exists.
        if (profiles.isEmpty()) {
            ProfileSection(null) {}
        } else {
            ProfileSection(null) {
                ProfileSectionContent(profiles, ctx, activeId, onEdit = { editing = it })
            }
            Text(
                stringResource(R.string.storage_list_footer),
                modifier = Modifier.padding(horizontal = 8.dp),
                color = profileMuted, style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    alert?.let {
        AlertDialog(
            onDismissRequest = { alert = null },
            confirmButton = { TextButton(onClick = { alert = null }) { Text(stringResource(R.string.ok)) } },
            title = {}, text = { Text(it) },
        )
    }
}

/** One add item per provider; a new profile opens straight in the form. */
@Composable
private fun DropdownMenuItems(ctx: Context, onClose: () -> Unit, onAdd: (StorageProfile) -> Unit) {
    // Items follow the declaration order of the provider enum, one per entry.
    StorageProvider.entries.forEach { provider ->
        DropdownMenuItem(
            text = { Text(provider.displayName(ctx)) },
            onClick = {
                onClose()
                onAdd(StorageProfile(provider = provider))
            },
        )
    }
}

/** One row per profile, the active one marked; a tap opens it in the form. */
@Composable
private fun ProfileSectionContent(
    profiles: List<StorageProfile>,
    ctx: Context,
    activeId: String?,
    onEdit: (StorageProfile) -> Unit,
) {
    profiles.forEachIndexed { index, profile ->
        ProfileNavRow(
            icon = Icons.Outlined.Cloud,
            title = profile.displayName(ctx),
            subtitle = profile.summary(ctx),
            onClick = { onEdit(profile) },
            showDivider = index != profiles.lastIndex,
            trailing = if (profile.id == activeId) {
                { Icon(Icons.Outlined.CheckCircle, stringResource(R.string.storage_active), tint = AzaleaTheme.accent) }
            } else null,
        )
    }
}
