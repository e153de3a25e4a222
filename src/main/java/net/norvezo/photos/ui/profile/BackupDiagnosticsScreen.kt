/*
 * Shows the backup diagnostics text and offers to copy it to the clipboard, share it through the
 * system chooser or clear it. The text is loaded once into local state, and the rows and the card
 * all read that state. Copy and share therefore act on the snapshot taken at load, not on live
 * data. Clearing runs in the screen's coroutine scope and blanks the shown text only after the
 * clear call returns.
 */
package net.norvezo.photos.ui.profile

import android.content.Intent

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import net.norvezo.photos.LocalContainer
import net.norvezo.photos.R

@Composable
fun BackupDiagnosticsScreen(onBack: () -> Unit) {
    val container = LocalContainer.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Starts empty, so the card shows a dash and copy or share send an empty string until the
    // snapshot arrives.
    var text by remember { mutableStateOf("") }
    // The Unit key runs this once per entry into composition, so entries logged later appear only
    // after the screen is reopened.
    LaunchedEffect(Unit) { text = container.backup.diagnostics.snapshot() }

    ProfileScaffold(stringResource(R.string.diagnostics), onBack) {
        ProfileSection {
            ProfileNavRow(Icons.Outlined.ContentCopy, stringResource(R.string.copy), onClick = { clipboard.setText(AnnotatedString(text)) })
            ProfileNavRow(
                Icons.Outlined.Share,
                stringResource(R.string.share_logs),
                onClick = {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                    }
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_logs)))
                },
            )
            // If clear throws, the assignment after it is skipped and the old text stays on
            // screen.
            ProfileNavRow(Icons.Outlined.Delete, stringResource(R.string.clear), onClick = {
                scope.launch { container.backup.diagnostics.clear(); text = "" }
            }, showChevron = false)
        }
        ProfileCard {
            Text(
                text = text.ifBlank { "—" },
                modifier = Modifier.padding(16.dp),
                color = profileMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
