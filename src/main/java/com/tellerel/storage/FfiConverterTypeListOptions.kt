/*
 * Serializes ListOptions as recursive, maxKeys and fetchFullMetadata in that order, and read
 * rebuilds the record positionally from the same sequence.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeListOptions: FfiConverterRustBuffer<ListOptions> {
    override fun read(buf: ByteBuffer): ListOptions {
        // maxKeys is read as an unsigned int between the two booleans; reading it in any other
        // position would misalign the flag that follows it.
        return ListOptions(
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: ListOptions) = (
            FfiConverterBoolean.allocationSize(value.`recursive`) +
            FfiConverterUInt.allocationSize(value.`maxKeys`) +
            FfiConverterBoolean.allocationSize(value.`fetchFullMetadata`)
    )

    override fun write(value: ListOptions, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.`recursive`, buf)
        FfiConverterUInt.write(value.`maxKeys`, buf)
        FfiConverterBoolean.write(value.`fetchFullMetadata`, buf)
    }
}
