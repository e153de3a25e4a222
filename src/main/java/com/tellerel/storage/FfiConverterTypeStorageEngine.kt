/*
 * Passes StorageEngine across the boundary as a 64-bit handle, eight bytes in a buffer.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeStorageEngine: FfiConverter<StorageEngine, Long> {
    override fun lower(value: StorageEngine): Long {
        // lower hands over a cloned handle instead of the object's own, and lift wraps any
        // received handle in a new StorageEngine.
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): StorageEngine {
        return StorageEngine(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): StorageEngine {
        return lift(buf.getLong())
    }

    override fun write(value: StorageEngine, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }

    override fun allocationSize(value: StorageEngine) = 8UL
}
