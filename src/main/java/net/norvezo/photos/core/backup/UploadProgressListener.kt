/*
 * Relays upload byte counts into the coordinator's state, then passes the coordinator's current
 * snapshot to BackupForegroundService on every callback.
 */
package net.norvezo.photos.core.backup

import com.tellerel.storage.ProgressListener

class UploadProgressListener(
    private val coordinator: BackupCoordinator,
) : ProgressListener {
    override fun onProgress(transferred: ULong, total: ULong) {
        coordinator.update { it.copy(currentTransferred = transferred.toLong(), currentTotal = total.toLong()) }
        BackupForegroundService.update(coordinator.appContext, coordinator.snapshot.value)
    }
}
