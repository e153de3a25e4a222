/*
 * Mutable tallies of backup progress for assets and resources, with two derived totals built from
 * the tallies.
 */
package net.norvezo.photos.core.backup

data class BackupCounts(
    var assetsPending: Int = 0,
    var assetsDone: Int = 0,
    var assetsFailed: Int = 0,
    var resourcesPending: Int = 0,
    var resourcesUploading: Int = 0,
    var resourcesDone: Int = 0,
    var resourcesFailed: Int = 0,
    var resourcesWaitingICloud: Int = 0,
    var resourcesWithPlaceholder: Int = 0,
) {
    val totalAssets: Int get() = assetsPending + assetsDone + assetsFailed
    /**
     * The total leaves out resourcesWaitingICloud and resourcesWithPlaceholder, so those two
     * counts are never added into it.
     */
    val totalResources: Int get() = resourcesPending + resourcesUploading + resourcesDone + resourcesFailed
}
