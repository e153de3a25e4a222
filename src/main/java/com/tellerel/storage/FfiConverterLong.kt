/*
 * Passes a Long through unchanged and stores it as 8 bytes in the buffer's order, which
 * asByteBuffer sets to big-endian.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterLong : FfiConverter<Long, Long> {
    override fun lift(value: Long): Long = value

    override fun lower(value: Long): Long = value

    override fun read(buf: ByteBuffer): Long = lift(buf.getLong())

    override fun allocationSize(value: Long): ULong = 8UL

    override fun write(value: Long, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
