/*
 * Builds lift and lower for buffer-serialized types from each type's read, write and
 * allocationSize. Lower sizes a RustBuffer, writes into it big-endian and records the length
 * written. Lift reads the value back and then frees the buffer.
 */
package net.norvezo.salelicense

import java.nio.ByteOrder

// For types that travel serialized in a RustBuffer.
public interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    // The buffer is consumed: it is freed even when reading fails.
    override fun lift(value: RustBuffer.ByValue): KotlinType {
        val byteBuf = value.asByteBuffer()!!
        try {
            val item = read(byteBuf)
            // Unread bytes mean reader and writer disagree on the layout, so lifting fails instead
            // of returning a value.
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun lower(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also { it.order(ByteOrder.BIG_ENDIAN) }
            write(value, bbuf)
            rbuf.len = bbuf.position().toLong()
            return rbuf
        } catch (e: Throwable) {
            // Freed here because on failure the caller never receives rbuf.
            RustBuffer.free(rbuf)
            throw e
        }
    }
}
