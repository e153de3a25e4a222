/*
 * Reinterprets a ULong as a Long with the same bits and stores 8 bytes, so ULong.MAX_VALUE lowers
 * to -1 and lifts back unchanged.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterULong : FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong = value.toULong()

    override fun lower(value: ULong): Long = value.toLong()

    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())

    override fun allocationSize(value: ULong): ULong = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
