/*
 * Internal suspend wrapper that forwards a target fingerprint to the coordinator's
 * handleTargetChange.
 */
package net.norvezo.photos.core.backup

internal suspend fun BackupCoordinator.applyTargetChange(fingerprint: String) {
    handleTargetChange(fingerprint)
}
