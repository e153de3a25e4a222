/*
 * Shows, inside the caller's column, one row for each library found on attached storage, followed
 * by a form for creating a new library. Tapping a library row and tapping its trailing button both
 * pass that library to container.backup.chooseLibrary. The typed name lives in a MutableState
 * owned by the caller, so the text survives recomposition and the caller can read or reset it.
 */
package net.norvezo.photos.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.norvezo.photos.AppContainer
import net.norvezo.photos.R
import net.norvezo.photos.core.usb.UsbLibrary
import net.norvezo.photos.ui.theme.AzaleaTheme

/**
 * Lists the libraries found on attached storage, each of which can be chosen,
 * plus a form to create a new library.
 */
@Composable
internal fun ColumnScope.BackupStatusLibrarySection(
    pendingLibs: List<UsbLibrary>,
    container: AppContainer,
    newLibName: MutableState<String>,
    fieldColors: TextFieldColors,
) {
    // If the list is empty, no rows are drawn and only the create form appears.
    pendingLibs.forEach { lib ->
        ProfileNavRow(
            icon = Icons.Outlined.Folder,
            title = lib.name,
            subtitle = lib.root,
            onClick = { container.backup.chooseLibrary(lib) },
            showChevron = true,
        ) {
            // Repeats the row's own click action, so either tap makes the same choice.
            TextButton(onClick = { container.backup.chooseLibrary(lib) }) { Text(stringResource(R.string.choose)) }
        }
    }
    // The form always follows the library rows, whatever the list holds.
    Column(
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // Each edit writes straight into the caller's state, and the field displays whatever that
        // state holds.
        OutlinedTextField(
            value = newLibName.value,
            onValueChange = { newLibName.value = it },
            label = { Text(stringResource(R.string.name)) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = fieldColors,
        )
        // The name is read when the button is clicked, so the latest typed text is passed as it
        // stands.
        Button(
            onClick = { container.backup.createLibrary(newLibName.value) },
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = AzaleaTheme.accent,
            ),
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp).fillMaxWidth(),
        ) { Text(stringResource(R.string.usb_new_library)) }
    }
}
