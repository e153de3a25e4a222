package com.tellerel.storage

/**
 * A signed request that uploads one object without the engine.
 */
data class PresignedPut(
    var `url`: kotlin.String,
    var `method`: kotlin.String,
    var `headers`: Map<kotlin.String, kotlin.String>
)
