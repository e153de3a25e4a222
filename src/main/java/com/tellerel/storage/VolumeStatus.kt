package com.tellerel.storage

/**
 * Volume status information.
 */
data class VolumeStatus(
    /** Whether the storage volume is mounted and accessible. */
    var `mounted`: kotlin.Boolean, 
    /** Whether the storage volume is writable. */
    var `writable`: kotlin.Boolean, 
    /** Total capacity in bytes. */
    var `totalBytes`: kotlin.ULong, 
    /** Free space in bytes. */
    var `freeBytes`: kotlin.ULong, 
    /** Filesystem type identifier. */
    var `filesystem`: kotlin.String?
) {
    /**
     * The empty companion lets other code declare extension functions on VolumeStatus.Companion.
     */
    companion object
}
