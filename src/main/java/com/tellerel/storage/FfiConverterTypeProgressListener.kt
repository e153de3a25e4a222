/*
 * Turns ProgressListener objects into 64-bit handles and back, storing Kotlin implementations in
 * handleMap until the other side returns their handle.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeProgressListener: FfiConverter<ProgressListener, Long> {
    internal val handleMap = UniffiHandleMap<ProgressListener>()

    override fun lower(value: ProgressListener): Long {
        // A wrapper around a native object passes a cloned handle, and any other implementation is
        // stored in handleMap, which supplies the handle.
        if (value is ProgressListenerImpl) {
            return value.uniffiCloneHandle()
        } else {
            return handleMap.insert(value)
        }
    }

    override fun lift(value: Long): ProgressListener {
        // Handles with the lowest bit clear belong to Rust-side objects;
        // odd handles refer to Kotlin implementations kept in handleMap.
        if (value and 1L == 0L) {
            return ProgressListenerImpl(UniffiWithHandle, value)
        } else {
            // Lifting an odd handle goes through handleMap.remove, so each such handle is meant to
            // be lifted once.
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): ProgressListener {
        return lift(buf.getLong())
    }

    override fun write(value: ProgressListener, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }

    override fun allocationSize(value: ProgressListener) = 8UL
}
