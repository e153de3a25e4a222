package com.tellerel.storage

/**
 * Capacity and free space of the bridged volume, in bytes.
 */
data class BridgeSpace(
    var `total`: kotlin.ULong,
    var `free`: kotlin.ULong
)
