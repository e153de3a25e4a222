/*
 * Passes ListSession objects across the native boundary as 64-bit handles with no handle map:
 * lower always sends the handle from uniffiCloneHandle, and lift always wraps the incoming handle
 * in a new ListSession.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeListSession: FfiConverter<ListSession, Long> {
    override fun lower(value: ListSession): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): ListSession {
        return ListSession(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): ListSession {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: ListSession): ULong = 8UL

    override fun write(value: ListSession, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
