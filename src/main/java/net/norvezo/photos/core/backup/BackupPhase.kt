/*
 * Lists every state a backup run can be in as a sealed hierarchy, so when expressions over it can
 * be exhaustive. Only the network, device and failure states carry a message; the others are
 * singletons.
 */
package net.norvezo.photos.core.backup

sealed class BackupPhase {
    data object Idle : BackupPhase()
    data object Scanning : BackupPhase()
    data object AwaitingIndexChoice : BackupPhase()
    data object AwaitingLibraryChoice : BackupPhase()
    data object SyncingIndex : BackupPhase()
    data class WaitingNetwork(val message: String) : BackupPhase()
    data class WaitingDevice(val message: String) : BackupPhase()
    data object WaitingFile : BackupPhase()
    data object Uploading : BackupPhase()
    data object Verifying : BackupPhase()
    data object Paused : BackupPhase()
    data object Completed : BackupPhase()
    data class Failed(val message: String) : BackupPhase()
}
