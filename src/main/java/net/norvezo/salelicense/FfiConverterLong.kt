/*
 * Passes a Long through unchanged at the top level, and as eight bytes in the buffer's byte order
 * when nested.
 */
package net.norvezo.salelicense

import java.nio.ByteBuffer

public object FfiConverterLong : FfiConverter<Long, Long> {
    override fun lift(value: Long): Long = value

    override fun read(buf: ByteBuffer): Long = buf.getLong()

    override fun lower(value: Long): Long = value

    override fun allocationSize(value: Long) = 8UL

    override fun write(value: Long, buf: ByteBuffer) {
        buf.putLong(value)
    }
}
