/*
 * A centred gate page that only reports button taps to its caller; asking for the permission and
 * opening the settings are left to the two callbacks. The body text is the one thing that changes
 * with the access state: Denied gets its own message, and any other state gets the general one.
 */
package net.norvezo.photos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.norvezo.photos.R
import net.norvezo.photos.core.media.PhotoLibraryService
import net.norvezo.photos.ui.theme.AzaleaTheme

/**
 * Shown while the library can't be browsed. After a refusal the system may no longer ask, so the
 * way to settings is offered too.
 */
@Composable
fun PermissionGateScreen(
    accessState: PhotoLibraryService.Access,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // spacedBy with CenterVertically keeps 16dp gaps between the children and centres the whole
    // group in the available height.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative, so it has no content description.
        Icon(
            Icons.Outlined.PhotoLibrary,
            contentDescription = null,
            tint = AzaleaTheme.accent,
            modifier = Modifier.size(64.dp),
        )
        Text(stringResource(R.string.permission_title), style = MaterialTheme.typography.titleLarge)
        // Only Access.Denied switches to the denied text; every other value of accessState shows
        // permission_body.
        Text(
            stringResource(
                if (accessState == PhotoLibraryService.Access.Denied) {
                    R.string.permission_denied
                } else {
                    R.string.permission_body
                },
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = AzaleaTheme.textSecondary,
            textAlign = TextAlign.Center,
        )
        // Both buttons show in every state, Denied included, so a new request can still be made
        // after a refusal.
        Button(onClick = onRequestPermission) { Text(stringResource(R.string.permission_allow)) }
        TextButton(onClick = onOpenSettings) { Text(stringResource(R.string.permission_open_settings)) }
    }
}
