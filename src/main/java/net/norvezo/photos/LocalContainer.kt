/*
 * Composition local carrying the AppContainer; reading it without a provider throws.
 */
package net.norvezo.photos

import androidx.compose.runtime.staticCompositionLocalOf

val LocalContainer = staticCompositionLocalOf<AppContainer> {
    error("AppContainer not provided")
}
