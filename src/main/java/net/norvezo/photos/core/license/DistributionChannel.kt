package net.norvezo.photos.core.license

import android.content.Context
import android.os.Build

/**
 * Where this APK came from, detected at runtime from the install source.
 * Play installs skip the license gate; all other sources require it.
 */
enum class DistributionChannel {
    /** Google Play — gate disabled. */
    Play,

    /** Side-loaded / other markets — gate enabled. */
    Other,
    ;

    /** Whether the license gate applies to this channel. */
    val requiresLicense: Boolean get() = this != Play

    companion object {
        private const val PLAY_STORE = "com.android.vending"

        @Volatile
        private var cached: DistributionChannel? = null

        /**
         * Resolves the channel of the *currently running* app instance by
         * inspecting the installer package. Result is cached process-wide.
         */
        fun resolve(context: Context): DistributionChannel {
            // Concurrent callers can both miss and run detect; the last write stays, so the race
            // only repeats the lookup.
            cached?.let { return it }
            val appContext = context.applicationContext
            val resolved = detect(appContext)
            cached = resolved
            return resolved
        }

        /** Test-only hook to reset the cache. */
        @Suppress("unused")
        internal fun clearCacheForTests() {
            cached = null
        }

        private fun detect(context: Context): DistributionChannel {
            // Any exception from the lookup counts as no installer, so failure falls through to
            // Other and keeps the gate on.
            val installer = runCatching { installerPackageName(context) }.getOrNull()
            // A null installer also maps to Other; only an exact match on the Play package
            // disables the gate.
            return if (installer == PLAY_STORE) Play else Other
        }

        @Suppress("DEPRECATION")
        private fun installerPackageName(context: Context): String? {
            val pm = context.packageManager
            val pkg = context.packageName
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+: InstallSourceInfo is the supported lookup.
                pm.getInstallSourceInfo(pkg).installingPackageName
            } else {
                // Deprecated lookup, used below API 30.
                pm.getInstallerPackageName(pkg)
            }
        }
    }
}
