/*
 * Renders the license screen inside ProfileScaffold and switches on the status flow collected from
 * the container's license object. When licensed, it shows the active email and a button that calls
 * clear(). When unlicensed, it offers a purchase link and a two-step flow: request a one-time code
 * for an email, then activate with that email and the code. Remembered local state holds the typed
 * inputs, which step is shown, a busy flag and one message line drawn below either branch.
 */
package net.norvezo.photos.ui.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.norvezo.photos.R
import net.norvezo.photos.core.license.LicenseException
import net.norvezo.photos.core.license.LicenseUiStatus
import net.norvezo.photos.LocalContainer

@Composable
fun LicenseScreen(onBack: () -> Unit) {
    val container = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collecting the flow as state makes the screen recompose when the license object publishes a
    // new status; nothing on this screen sets the status itself.
    val status by container.license.status.collectAsState()
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Selects the step shown: false shows the email field, true shows the code field. It turns
    // true only when requestOtp succeeds, and nothing here sets it back.
    var sent by remember { mutableStateOf(false) }
    // Null means no message line is drawn. Each button press clears it before launching its
    // request.
    var message by remember { mutableStateOf<String?>(null) }
    // True from a button press until its coroutine finishes, which disables both the send and
    // activate buttons so requests cannot overlap.
    var busy by remember { mutableStateOf(false) }

    ProfileScaffold(title = stringResource(R.string.license_title), onBack = onBack) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Binding the delegated status to a local value allows the smart cast that exposes
            // s.email in the Licensed branch.
            when (val s = status) {
                is LicenseUiStatus.Licensed -> {
                    Text(
                        stringResource(R.string.license_active_fmt, s.email),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        stringResource(R.string.license_active_hint),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                    )
                    // Called directly from the click without a coroutine; the switch to the
                    // Unlicensed branch comes only through the status flow.
                    TextButton(onClick = { container.license.clear() }) {
                        Text(stringResource(R.string.license_clear))
                    }
                }

                LicenseUiStatus.Unlicensed -> {
                    Text(
                        stringResource(R.string.license_need_purchase),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                    )
                    // Opens whatever purchaseUrl() returns with an ACTION_VIEW intent, started
                    // from the composition's context.
                    TextButton(onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(container.license.purchaseUrl())))
                    }) {
                        Text(stringResource(R.string.license_purchase_cta))
                    }

                    if (!sent) {
                        OutlinedTextField(
                            value = email, onValueChange = { email = it }, singleLine = true,
                            label = { Text(stringResource(R.string.login_email)) }, modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        )
                        // Enabled only when not busy and the email is non-blank, so an input of
                        // only spaces keeps it disabled.
                        TextButton(
                            onClick = {
                                busy = true; message = null
                                scope.launch {
                                    container.license.requestOtp(email).onSuccess {
                                        sent = true
                                        message = context.getString(R.string.license_code_sent)
                                    }.onFailure {
                                        // NotPurchased gets a localized string. Any other failure
                                        // shows the exception's own message, and if that is null
                                        // no message line appears.
                                        message = if (it is LicenseException.NotPurchased) {
                                            context.getString(R.string.license_not_purchased)
                                        } else {
                                            it.message
                                        }
                                    }
                                    // Runs after the success or failure handler, so busy is
                                    // cleared on both outcomes.
                                    busy = false
                                }
                            },
                            enabled = !busy && email.isNotBlank(),
                        ) { Text(stringResource(R.string.license_send_code)) }
                    } else {
                        OutlinedTextField(
                            value = code, onValueChange = { code = it }, singleLine = true,
                            label = { Text(stringResource(R.string.login_code)) }, modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                        TextButton(
                            onClick = {
                                busy = true; message = null
                                scope.launch {
                                    // Sends the email typed in the first step together with the
                                    // code. On success only a message is set; the branch change
                                    // depends on the status flow.
                                    container.license.activate(email, code).onSuccess {
                                        message = context.getString(R.string.license_activated)
                                    }.onFailure {
                                        // DeviceLimit and NotPurchased map to dedicated strings.
                                        // Other failures fall back to the exception message.
                                        message = when (it) {
                                            is LicenseException.DeviceLimit -> context.getString(R.string.license_device_limit)
                                            is LicenseException.NotPurchased -> context.getString(R.string.license_not_purchased)
                                            else -> it.message
                                        }
                                    }
                                    busy = false
                                }
                            },
                            enabled = !busy && code.isNotBlank(),
                        ) { Text(stringResource(R.string.license_activate)) }
                    }
                }
            }
            // Drawn after the when block, so it shows under either branch. A message set just
            // before the status changes stays visible in the new branch.
            message?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
            }
        }
    }
}
