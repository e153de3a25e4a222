/*
 * Encodes a ByteRange as its start followed by an optional end. FfiConverterOptionalULong handles
 * whether end is present. read mirrors the order write uses, and the size is the sum of both
 * parts.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeByteRange : FfiConverterRustBuffer<ByteRange> {
    override fun read(buf: ByteBuffer): ByteRange =
        ByteRange(
            start = FfiConverterULong.read(buf),
            end = FfiConverterOptionalULong.read(buf),
        )

    override fun allocationSize(value: ByteRange) =
        (
            FfiConverterULong.allocationSize(value.start) +
                FfiConverterOptionalULong.allocationSize(value.end)
        )

    override fun write(
        value: ByteRange,
        buf: ByteBuffer,
    ) {
        FfiConverterULong.write(value.start, buf)
        FfiConverterOptionalULong.write(value.end, buf)
    }
}
