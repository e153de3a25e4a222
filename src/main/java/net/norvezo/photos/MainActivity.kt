/*
 * Hosts the Compose UI and provides the application's AppContainer through LocalContainer. It ties
 * the activity lifecycle to the container: each resume refreshes library access and moves backup
 * to the foreground, and each stop moves backup to the background. Consent results arriving in
 * onActivityResult bump a Compose state counter, so composables that read consentAnswers recompose
 * on every answer.
 */
package net.norvezo.photos

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import net.norvezo.photos.ui.RootScreen
import net.norvezo.photos.ui.theme.AzaleaTheme

class MainActivity : ComponentActivity() {
    /** Counts the answers to the media store consents that AssetActions asks for; the viewer re-reads on each. */
    var consentAnswers by mutableIntStateOf(0)
        private set

    // AssetActions starts its consents with startIntentSenderForResult, whose answers arrive only here.
    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes leave the counter alone. resultCode is ignored, so a declined
        // consent also counts as an answer.
        if (requestCode == 4101 || requestCode == 4102) consentAnswers++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast works only while AzaleaApp is the application class, whose onCreate sets
        // container before any activity starts.
        val app = application as AzaleaApp
        setContent {
            MaterialTheme(colorScheme = AzaleaTheme.colorScheme) {
                CompositionLocalProvider(LocalContainer provides app.container) {
                    val owner = LocalLifecycleOwner.current
                    // Keyed on owner, so a new lifecycle owner removes the old observer in
                    // onDispose and registers a fresh one.
                    DisposableEffect(owner) {
                        val observer = LifecycleEventObserver { _, event ->
                            when (event) {
                                Lifecycle.Event.ON_RESUME -> {
                                    app.container.library.refreshAccess()
                                    app.container.backup.enterForeground()
                                }
                                Lifecycle.Event.ON_STOP -> app.container.backup.enterBackground()
                                else -> Unit
                            }
                        }
                        owner.lifecycle.addObserver(observer)
                        onDispose { owner.lifecycle.removeObserver(observer) }
                    }
                    RootScreen()
                }
            }
        }
    }
}
