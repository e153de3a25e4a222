/*
 * Renders a feedback form whose body text and email are held in remembered state, and sends them
 * through FeedbackService on a coroutine tied to this composition. The submit button is enabled
 * only while the body has non-whitespace text and no send is in flight. Each finished send
 * replaces the status text, and a card shows that text once it is set.
 */
package net.norvezo.photos.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.norvezo.photos.LocalContainer
import net.norvezo.photos.R
import net.norvezo.photos.core.feedback.FeedbackService
import net.norvezo.photos.ui.theme.AzaleaTheme

@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    val container = LocalContainer.current
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves composition, which also cancels a submit that
    // is still running.
    val scope = rememberCoroutineScope()
    var body by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Null means nothing has been sent yet, so no status card is shown. A new send does not clear
    // it, so the previous message stays until the next result replaces it.
    var status by remember { mutableStateOf<String?>(null) }
    // This flag keeps the button disabled during a send, so repeated taps cannot start duplicate
    // submissions.
    var sending by remember { mutableStateOf(false) }
    // Both text fields share these accent colours for focus border, cursor and label.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = AzaleaTheme.accent,
        cursorColor = AzaleaTheme.accent,
        focusedLabelColor = AzaleaTheme.accent,
    )

    ProfileScaffold(title = stringResource(R.string.feedback), onBack = onBack) {
        ProfileCard {
            Column(modifier = Modifier.padding(vertical = 8.dp)) {
                // This row has no click handler and no chevron. It acts as a label above the body
                // field, just as the later row does for the email field.
                ProfileNavRow(
                    icon = Icons.Outlined.Feedback,
                    title = stringResource(R.string.feedback_body),
                    onClick = null,
                    showChevron = false,
                    destructive = false,
                )
                OutlinedTextField(
                    value = body,
                    onValueChange = { body = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    minLines = 6,
                    shape = RoundedCornerShape(16.dp),
                    colors = fieldColors,
                )
                ProfileNavRow(
                    icon = Icons.Outlined.Email,
                    title = stringResource(R.string.feedback_email),
                    onClick = null,
                    showChevron = false,
                    destructive = false,
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = fieldColors,
                )
            }
        }

        // The body is checked with isNotBlank, so whitespace-only text keeps the button disabled.
        // The email field does not affect whether the button is enabled.
        Button(
            onClick = {
                sending = true
                scope.launch {
                    // The body is trimmed and followed by a blank line and the debug context. For
                    // example, "  Hi \n" becomes "Hi\n\n" plus that context. The same version
                    // string goes into both the debug context and appVersion. The localized
                    // network error is passed as fallbackError.
                    val result = FeedbackService.submit(
                        content = body.trim() + "\n\n" + FeedbackService.debugContext("1.2.1"),
                        email = email,
                        appVersion = "1.2.1",
                        userId = container.database.deviceId,
                        fallbackError = context.getString(R.string.network_error),
                    )
                    // Success shows the localized confirmation, while Failure shows the message
                    // carried by the result.
                    status = when (result) {
                        is FeedbackService.SubmitResult.Success -> context.getString(R.string.feedback_ok)
                        is FeedbackService.SubmitResult.Failure -> result.message
                    }
                    // The flag is cleared only after the status is set, so the button becomes
                    // enabled again once the result is visible.
                    sending = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = body.isNotBlank() && !sending,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AzaleaTheme.accent),
        ) {
            Text(stringResource(R.string.feedback_submit))
        }

        // The status card appears only after the first submission finishes.
        status?.let {
            ProfileCard {
                Text(
                    it,
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = profileMuted,
                )
            }
        }
    }
}
