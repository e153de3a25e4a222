package com.tellerel.storage

/**
 * A file or directory as the FileBridge reports it. modifiedMs is null when the volume gives no
 * time.
 */
data class BridgeEntry(
    var `path`: kotlin.String,
    var `isDir`: kotlin.Boolean,
    var `size`: kotlin.ULong,
    var `modifiedMs`: kotlin.Long?
)
