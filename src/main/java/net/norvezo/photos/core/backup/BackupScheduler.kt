/*
 * Turns the current storage settings into a single named periodic WorkManager job for
 * BackupWorker, either cancelling it or enqueuing it with fresh constraints on each call to
 * schedule.
 */
package net.norvezo.photos.core.backup

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import net.norvezo.photos.core.storage.CloudStorageSettings
import net.norvezo.photos.core.storage.StorageProvider

/**
 * 调度器：根据 [CloudStorageSettings] 提交 / 取消 [BackupWorker]。
 *
 * 调度规则：
 * - !isConfigured / !autoBackupEnabled → cancel
 * - 否则 PeriodicWorkRequest 15min；USB provider 不要求网络和充电，
 *   其余按 allowCellular 选择 connected / unmetered，按 backgroundBackupRequiresPower 决定是否要求充电。
 */
object BackupScheduler {
    /**
     * Enqueue and cancel share this name, so a cancel always targets the job that schedule
     * created.
     */
    private const val UNIQUE = "azalea-backup"

    fun schedule(context: Context, settings: CloudStorageSettings) {
        if (!settings.isConfigured ||
            !settings.autoBackupEnabled
        ) {
            // Cancelling a unique name with nothing enqueued does nothing, so repeated calls while
            // disabled are harmless.
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE)
            return
        }
        // USB is matched first, so allowCellular is ignored for it; USB with allowCellular true
        // still gets NOT_REQUIRED.
        val network = when {
            settings.provider == StorageProvider.Usb -> NetworkType.NOT_REQUIRED
            settings.allowCellular -> NetworkType.CONNECTED
            else -> NetworkType.UNMETERED
        }
        // Charging is required only when the power setting is on and the provider is not USB, so
        // requiresPower true with USB yields false.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(network)
            .setRequiresCharging(settings.backgroundBackupRequiresPower
                && settings.provider != StorageProvider.Usb)
            .build()

        // Fifteen minutes is WorkManager's minimum periodic interval.
        val request = PeriodicWorkRequest.Builder(BackupWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()
        // UPDATE applies the new constraints to an already enqueued job instead of adding a second
        // one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }
}
