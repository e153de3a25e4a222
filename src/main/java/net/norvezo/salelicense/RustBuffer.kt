/*
 * Mirrors a native buffer struct of capacity, len and data pointer for JNA. FieldOrder fixes the
 * field layout so it matches the native side. The companion allocates, wraps and frees buffers
 * through UniffiLib, and it checks each call's status with the null error handler so that a
 * failure throws. asByteBuffer exposes the first len bytes for reading.
 */
package net.norvezo.salelicense

import com.sun.jna.Pointer
import com.sun.jna.Structure

import java.nio.ByteBuffer
import java.nio.ByteOrder

@kotlin.OptIn(kotlin.ExperimentalStdlibApi::class)
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    // Note: `capacity` and `len` are actually `ULong` values, but JNA doesn't support them natively.
    @JvmField
    var capacity: Long = 0

    @JvmField
    var len: Long = 0

    @JvmField
    var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue
    class ByReference : RustBuffer(), Structure.ByReference

    /**
     * Copies only the three struct fields, so afterwards both structs point at the same native
     * bytes.
     */
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    /**
     * Returns null when data is null; otherwise JNA returns a view of len bytes of native memory,
     * set to big-endian order for the readers.
     */
    fun asByteBuffer(): ByteBuffer? {
        return this.data?.getByteBuffer(0, this.len.toLong())?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }
    }
    companion object {
        /**
         * A failed status throws through uniffiCheckCallStatus, and a null data pointer throws as
         * well, so a returned buffer always has data.
         */
        internal fun alloc(size: ULong = 0UL): RustBuffer.ByValue {
            val status = UniffiRustCallStatus()
            // Note: need to convert the size to a `Long` value to make this work with JNA.
            val value = UniffiLib.INSTANCE.ffi_sale_license_rustbuffer_alloc(size.toLong(), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            if(value.data == null) {
               throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
            return value
        }

        /**
         * Wraps existing values without calling native code; a ULong above Long.MAX_VALUE becomes
         * a negative Long through toLong().
         */
        internal fun create(capacity: ULong, len: ULong, data: Pointer?): RustBuffer.ByValue =
            RustBuffer.ByValue().also {
                it.capacity = capacity.toLong()
                it.len = len.toLong()
                it.data = data
            }

        /**
         * Hands the buffer back to the native side for release; its data pointer should not be
         * read after this call.
         */
        internal fun free(buf: RustBuffer.ByValue) {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.ffi_sale_license_rustbuffer_free(buf, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }
}
