/*
 * Encodes Md5Source as a 4-byte int equal to the constant's ordinal plus one.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeMd5Source: FfiConverterRustBuffer<Md5Source> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 1 gives the first constant; 0 or anything past the last constant fails indexing
        // and is rethrown as a RuntimeException.
        Md5Source.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: Md5Source) = 4UL

    override fun write(value: Md5Source, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
