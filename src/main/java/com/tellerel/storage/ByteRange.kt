package com.tellerel.storage

/**
 * A null end reads to the end of the object.
 */
data class ByteRange(
    var `start`: kotlin.ULong,
    var `end`: kotlin.ULong?
)
