/*
 * At process start, initializes the storage engine, builds the shared AppContainer and schedules
 * background work from its settings.
 */
package net.norvezo.photos

import android.app.Application
import com.tellerel.storage.StorageEngineInit
import net.norvezo.photos.core.backup.BackupScheduler
import net.norvezo.photos.core.license.LicenseHeartbeatWorker

class AzaleaApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Any init failure is swallowed, so startup continues.
        runCatching { StorageEngineInit.init(this) }
        container = AppContainer(this)
        BackupScheduler.schedule(this, container.cloud.settings.value)
        if (container.license.requiresLicense) {
            LicenseHeartbeatWorker.schedule(this)
        }
    }
}
