package net.norvezo.photos.core.license

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import net.norvezo.photos.AzaleaApp

/**
 * Periodic background re-check of the license, scheduled every 12h.
 */
class LicenseHeartbeatWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Every returned path reports success, so there is no retry or backoff; the next check comes
     * with the next period.
     */
    override suspend fun doWork(): Result {
        // Without the app's container there is nothing to refresh; never
        // crash the worker — degrade to a no-op success instead.
        val app = applicationContext as? AzaleaApp
            ?: return Result.success()

        // Channels without a license gate have nothing to check.
        if (!app.container.license.requiresLicense) {
            return Result.success()
        }

        // Refresh through the container's shared license instance.
        app.container.license.refresh()
        return Result.success()
    }

    companion object {
        private const val UNIQUE = "license-heartbeat"

        /** Schedule (idempotent) — keep existing if already enqueued. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(LicenseHeartbeatWorker::class.java, 12, TimeUnit.HOURS)
                .build()
            // KEEP leaves an already enqueued request untouched, so repeated calls don't restart
            // the 12-hour timer, and a changed interval here won't apply to it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
