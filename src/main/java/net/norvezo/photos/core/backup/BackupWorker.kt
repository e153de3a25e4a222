package net.norvezo.photos.core.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import net.norvezo.photos.AzaleaApp

/**
 * The periodic background pass BackupScheduler enqueues: one run of the app's coordinator, to its
 * end. Whatever the run's outcome, the next one comes with the next period.
 */
class BackupWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        (applicationContext as AzaleaApp).container.backup.runNow()
        return Result.success()
    }
}
