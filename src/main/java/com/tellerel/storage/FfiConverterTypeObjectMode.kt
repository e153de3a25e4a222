/*
 * Encodes ObjectMode as a four-byte int equal to its ordinal plus one.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeObjectMode: FfiConverterRustBuffer<ObjectMode> {
    override fun read(buf: ByteBuffer) = try {
        // Reading 0 or any value past the last constant falls outside values() and becomes a
        // RuntimeException.
        ObjectMode.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ObjectMode) = 4UL

    override fun write(value: ObjectMode, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
