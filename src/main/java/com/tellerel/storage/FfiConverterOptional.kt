/*
 * Wraps another converter so that a nullable value crosses the FFI as a tag byte plus, when
 * present, the inner encoding; the objects below bind it to the concrete types the bindings use.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

// A 1-byte tag (0 absent, 1 present), then the value.
internal open class FfiConverterOptional<T : Any>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<T?> {
    /**
     * Only a tag of 0 means null; any other tag byte is taken as present and followed by the
     * value.
     */
    override fun read(buf: ByteBuffer): T? = if (buf.get().toInt() == 0) null else inner.read(buf)

    /**
     * For example, a present Long needs 1 + 8 = 9 bytes and a null one needs 1.
     */
    override fun allocationSize(value: T?): ULong = 1UL + (value?.let { inner.allocationSize(it) } ?: 0UL)

    override fun write(value: T?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            inner.write(value, buf)
        }
    }
}

internal object FfiConverterOptionalLong : FfiConverterOptional<Long>(FfiConverterLong)

internal object FfiConverterOptionalULong : FfiConverterOptional<ULong>(FfiConverterULong)

internal object FfiConverterOptionalString : FfiConverterOptional<String>(FfiConverterString)

internal object FfiConverterOptionalTypeByteRange : FfiConverterOptional<ByteRange>(FfiConverterTypeByteRange)

internal object FfiConverterOptionalTypeProgressListener : FfiConverterOptional<ProgressListener>(FfiConverterTypeProgressListener)

internal object FfiConverterOptionalTypeCancelToken : FfiConverterOptional<CancelToken>(FfiConverterTypeCancelToken)
