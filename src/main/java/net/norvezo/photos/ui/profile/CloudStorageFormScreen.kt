/*
 * Shows an editable form for one storage profile and saves it as the user types. The composable
 * keeps a draft copy of the profile in Compose state, plus separate access-key and secret-key
 * state. Each edit updates that state and calls scheduleSave, which hands all of it to persist
 * after a 400 ms pause. The folder picker and the test button call persist at once with markActive
 * true. Which fields appear depends on the provider, and connection test results arrive through
 * the shared connectionState flow.
 */
package net.norvezo.photos.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.norvezo.photos.AppContainer
import net.norvezo.photos.R
import net.norvezo.photos.LocalContainer
import net.norvezo.photos.core.storage.CloudConnectionState
import net.norvezo.photos.core.storage.StorageProfile
import net.norvezo.photos.core.storage.StorageProvider
import net.norvezo.photos.ui.theme.AzaleaTheme

@Composable
fun CloudStorageFormScreen(
    profile: StorageProfile,
    onBack: () -> Unit
) {
    val container = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no keys, so the draft is seeded from profile only once; a different profile
    // passed while the screen stays composed is not picked up.
    val draft = remember { mutableStateOf(profile) }
    // The access key is read back from storage for this profile id. The secret below is never read
    // back, so its field always opens empty.
    val accessKey = remember { mutableStateOf(container.cloud.storedAccessKey(profile.id)) }
    val secretKey = remember { mutableStateOf("") }
    // Collected from the shared cloud flow, so this screen recomposes whenever any connection test
    // changes state.
    val connection by container.cloud.connectionState.collectAsState()
    // Holds the pending debounced save. It lives in remember so scheduleSave can cancel the
    // previous job across recompositions, and the dispose hook can check it.
    val saveJob = remember { mutableStateOf<Job?>(null) }
    val inputColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = AzaleaTheme.accent,
        cursorColor = AzaleaTheme.accent,
        focusedLabelColor = AzaleaTheme.accent
    )
    // A null uri means the user dismissed the picker, and nothing is changed or saved.
    val treeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Order here: the URI is handed to persistableTreeUri, recorded as a volume, copied into
        // the draft as a string, and then saved as active right away, without the debounce.
        container.cloud.persistableTreeUri(uri)
        // The volume label falls back to "USB" when the URI has no last path segment.
        container.cloud.rememberVolume(uri, uri.lastPathSegment ?: "USB")
        draft.value = draft.value.copy(volumeUri = uri.toString())
        persist(container, draft, accessKey, secretKey, markActive = true)
    }

    // Debounces edits: only the last change within 400 ms gets persisted.
    fun scheduleSave() {
        // Cancelling the earlier job is what makes the debounce work. For example, keystrokes at
        // 0, 100 and 200 ms cancel the first two jobs, leaving one save at about 600 ms.
        saveJob.value?.cancel()
        saveJob.value = scope.launch {
            delay(400)
            persist(container, draft, accessKey, secretKey)
        }
    }
    // Leaving the form cancels the scope, so an edit still waiting out the delay is stored now.
    DisposableEffect(Unit) {
        // isActive is false once a job has finished or been cancelled, so a save that already ran
        // is not repeated here. The call runs synchronously, because the scope is being torn down.
        onDispose { if (saveJob.value?.isActive == true) persist(container, draft, accessKey, secretKey) }
    }

    // The title comes from the provider, so it stays fixed while the user edits the name.
    ProfileScaffold(title = draft.value.provider.displayName(context), onBack = onBack) {
        ProfileSection {
            FormField(
                stringResource(R.string.name),
                draft.value.name,
                inputColors,
                onValueChange = {
                    draft.value = draft.value.copy(name = it)
                    scheduleSave()
                }
            )

            // Samba and Usb get their own layouts. Every other provider falls through to the
            // bucket, endpoint and region fields.
            when {
                draft.value.provider == StorageProvider.Samba -> {
                    FormField(
                        stringResource(R.string.samba_host),
                        draft.value.endpoint,
                        inputColors,
                        onValueChange = {
                            draft.value = draft.value.copy(endpoint = it)
                            scheduleSave()
                        }
                    )
                    FormField(
                        stringResource(R.string.samba_share),
                        draft.value.bucket,
                        inputColors,
                        onValueChange = {
                            draft.value = draft.value.copy(bucket = it)
                            scheduleSave()
                        }
                    )
                    // For Samba, the username reuses the accessKey slot and the password reuses
                    // the secretKey slot, so persist stores them the same way as cloud keys.
                    FormField(
                        stringResource(R.string.samba_username),
                        accessKey.value,
                        inputColors,
                        onValueChange = {
                            accessKey.value = it
                            scheduleSave()
                        }
                    )
                    FormField(
                        stringResource(R.string.samba_password),
                        secretKey.value,
                        inputColors,
                        isPassword = true,
                        onValueChange = {
                            secretKey.value = it
                            scheduleSave()
                        }
                    )
                    // In persist, guest being true on a Samba profile turns the third argument of
                    // both key saves true.
                    ProfileSwitchRow(
                        icon = Icons.Outlined.Person,
                        title = stringResource(R.string.samba_guest),
                        subtitle = stringResource(R.string.samba_guest_hint),
                        checked = draft.value.guest,
                        onCheckedChange = {
                            draft.value = draft.value.copy(guest = it)
                            scheduleSave()
                        }
                    )
                    FormField(
                        stringResource(R.string.samba_domain),
                        draft.value.domain,
                        inputColors,
                        onValueChange = {
                            draft.value = draft.value.copy(domain = it)
                            scheduleSave()
                        }
                    )
                    // The port is stored exactly as typed, as a String, with no numeric check in
                    // this form.
                    FormField(
                        stringResource(R.string.samba_port),
                        draft.value.port,
                        inputColors,
                        onValueChange = {
                            draft.value = draft.value.copy(port = it)
                            scheduleSave()
                        }
                    )
                    FormField(
                        stringResource(R.string.root_prefix),
                        draft.value.root,
                        inputColors,
                        isLast = true,
                        onValueChange = {
                            draft.value = draft.value.copy(root = it)
                            scheduleSave()
                        }
                    )
                }
                draft.value.provider == StorageProvider.Usb -> {
                    // The subtitle shows the raw URI string, or a prompt while no folder is
                    // chosen. Passing null to launch gives the picker no starting folder.
                    ProfileNavRow(
                        icon = Icons.Outlined.Folder,
                        title = stringResource(R.string.choose_usb_folder),
                        subtitle = draft.value.volumeUri ?: stringResource(R.string.usb_folder_required),
                        onClick = { treeLauncher.launch(null) },
                        false
                    )
                }
                else -> {
                    FormField(
                        stringResource(R.string.bucket),
                        draft.value.bucket,
                        inputColors,
                        onValueChange = {
                            draft.value = draft.value.copy(bucket = it)
                            scheduleSave()
                        }
                    )
                    FormField(
                        stringResource(R.string.endpoint),
                        draft.value.endpoint,
                        inputColors,
                        onValueChange = {
                            draft.value = draft.value.copy(endpoint = it)
                            scheduleSave()
                        }
                    )
                    FormField(
                        stringResource(R.string.region),
                        draft.value.region,
                        inputColors,
                        onValueChange = {
                            draft.value = draft.value.copy(region = it)
                            scheduleSave()
                        }
                    )
                    FormField(
                        stringResource(R.string.root_prefix),
                        draft.value.root,
                        inputColors,
                        onValueChange = {
                            draft.value = draft.value.copy(root = it)
                            scheduleSave()
                        }
                    )
                    FormField(
                        stringResource(R.string.access_key),
                        accessKey.value,
                        inputColors,
                        onValueChange = {
                            accessKey.value = it
                            scheduleSave()
                        }
                    )
                    FormField(
                        stringResource(R.string.secret_key),
                        secretKey.value,
                        inputColors,
                        isPassword = true,
                        isLast = true,
                        onValueChange = {
                            secretKey.value = it
                            scheduleSave()
                        }
                    )
                }
            }
        }

        // Saving with markActive true makes the tested profile the active one. The test then runs
        // on the draft and key values current at the moment of the click.
        Button(
            onClick = {
                persist(container, draft, accessKey, secretKey, markActive = true)
                scope.launch {
                    // The result is not returned here. It shows up through connectionState and is
                    // rendered by the when below.
                    container.cloud.testConnection(draft.value, accessKey.value, secretKey.value)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AzaleaTheme.accent)
        ) {
            Text(stringResource(R.string.test_connection), Modifier.padding(horizontal = 12.dp))
        }

        // Copying the state into a local val lets the sealed branches smart-cast to read message.
        // Idle draws nothing.
        when (val state = connection) {
            is CloudConnectionState.Ok -> ProfileNotice(Icons.Outlined.CheckCircle, state.message, AzaleaTheme.accent)
            is CloudConnectionState.Failed -> ProfileNotice(Icons.Outlined.ErrorOutline, state.message, AzaleaTheme.colorScheme.error)
            CloudConnectionState.Testing -> CircularProgressIndicator(color = AzaleaTheme.accent)
            CloudConnectionState.Idle -> Unit
        }
    }
}

/**
 * Writes the draft and both keys to container.cloud. The default markActive is evaluated on each
 * call: it is true when this profile is already active or when no profiles exist yet. For example,
 * with profile "a" active, saving "b" passes false, while saving "a" passes true. A first-ever
 * profile is therefore activated on its first save.
 */
private fun persist(
    container: AppContainer,
    draft: MutableState<StorageProfile>,
    accessKey: MutableState<String>,
    secretKey: MutableState<String>,
    markActive: Boolean = draft.value.id == container.cloud.activeProfileId.value ||
        container.cloud.profiles.value.isEmpty()
) {
    // The profile is upserted before its keys are saved, and activation happens in this same call.
    container.cloud.upsertProfile(draft.value, activate = markActive)
    // The third argument is true only for a Samba profile in guest mode. The same condition is
    // passed for the secret on the next line.
    container.cloud.saveAccessKey(draft.value.id, accessKey.value, draft.value.provider == StorageProvider.Samba && draft.value.guest)
    container.cloud.saveSecretKey(draft.value.id, secretKey.value, draft.value.provider == StorageProvider.Samba && draft.value.guest)
    // activeProfileId is read after the upsert, so a profile activated by this very call counts. A
    // backup starts only if auto backup is on and the draft reports itself configured.
    if (
        container.cloud.activeProfileId.value == draft.value.id &&
        container.cloud.settings.value.autoBackupEnabled &&
        draft.value.isConfigured()
    ) {
        // Every save that meets the condition calls start, including each debounced keystroke
        // save.
        container.backup.start("storage profile saved")
    }
}

/**
 * A full-width outlined field. isPassword masks the text, and isLast doubles the bottom padding
 * from 8 dp to 16 dp so the last field in a section gets extra space.
 */
@Composable
private fun FormField(
    label: String,
    value: String,
    colors: TextFieldColors,
    isPassword: Boolean = false,
    isLast: Boolean = false,
    onValueChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = if (isLast) 16.dp else 8.dp),
        shape = RoundedCornerShape(16.dp),
        colors = colors
    )
}
