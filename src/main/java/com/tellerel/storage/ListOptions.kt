package com.tellerel.storage

/**
 * Options for a list operation.
 */
data class ListOptions(
    var `recursive`: kotlin.Boolean,
    var `maxKeys`: kotlin.UInt,
    var `fetchFullMetadata`: kotlin.Boolean
)
