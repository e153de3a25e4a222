/*
 * Reads and writes PresignedPut as url, then method, then the headers map, with allocationSize
 * summing the same three parts.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypePresignedPut: FfiConverterRustBuffer<PresignedPut> {
    override fun read(buf: ByteBuffer): PresignedPut {
        // The order url, method, headers must match write exactly, since the buffer carries no
        // field names.
        return PresignedPut(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterMapStringString.read(buf),
        )
    }

    override fun allocationSize(value: PresignedPut) = (
            FfiConverterString.allocationSize(value.`url`) +
            FfiConverterString.allocationSize(value.`method`) +
            FfiConverterMapStringString.allocationSize(value.`headers`)
    )

    override fun write(value: PresignedPut, buf: ByteBuffer) {
            FfiConverterString.write(value.`url`, buf)
            FfiConverterString.write(value.`method`, buf)
            FfiConverterMapStringString.write(value.`headers`, buf)
    }
}
