package net.norvezo.photos.ui.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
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

/** List of cloud-storage profiles; requires a license. */
@Composable
fun StorageProfileListScreen(onBack: () -> Unit) {
    val c = LocalContainer.current
    val ctx = LocalContext.current
    // Collected as state, so the list and active marker recompose when either flow emits.
    val profiles by c.cloud.profiles.collectAsState()
    val activeId by c.cloud.activeProfileId.collectAsState()
    val licensed = c.license.isLicensed
    var editing by remember { mutableStateOf<StorageProfile?>(null) }
    var addMenu by remember { mutableStateOf(false) }
    var alert by remember { mutableStateOf<String?>(null) }

    // Without a license, only the purchase prompt is composed and the function returns early, so
    // profiles cannot be listed or edited.
    if (!licensed) {
        ProfileScaffold(stringResource(R.string.backup_storage), onBack) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.license_required_storage))
                TextButton(onClick = {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(c.license.purchaseUrl())))
                }) {}
            }
        }
        return
    }

    // A non-null editing replaces the whole list with the form. The early return also keeps the
    // alert dialog from composing while editing. Clearing editing on back brings the list back.
    editing?.let { existing ->
        CloudStorageFormScreen(existing, onBack = { editing = null })
        return
    }

    ProfileScaffold(
        stringResource(R.string.backup_storage), onBack,
        actions = {
            IconButton(onClick = { addMenu = true }) {}
            DropdownMenu(expanded = addMenu, onDismissRequest = { addMenu = false }) {
                DropdownMenuItems(profiles, ctx, addMenu, alert, editing)
            }
        },
    ) {
        // With no profiles, an empty section is shown and the footer is left out.
        if (profiles.isEmpty()) {
            ProfileSection(null) {}
        } else {
            ProfileSection(null) {
                ProfileSectionContent(profiles, ctx, activeId, editing, c)
            }
            Text(
                stringResource(R.string.storage_list_footer),
                modifier = Modifier.padding(horizontal = 8.dp),
                color = profileMuted, style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The dialog shows while alert holds a message. Dismissing it or pressing confirm sets it back
    // to null.
    alert?.let {
        AlertDialog(
            onDismissRequest = { alert = null },
            confirmButton = { TextButton(onClick = { alert = null }) {} },
            title = {}, text = { Text(it) },
        )
    }
}
