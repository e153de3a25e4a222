/*
 * Serializes WriteOptions field by field; read passes values to the constructor by position, so
 * read, allocationSize and write must keep one order that matches it. The three strings go through
 * the optional converter, chunkSize takes 8 bytes, concurrent takes 4, and userMetadata goes
 * through the map converter.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

/**
 * Fields in declaration order: contentType, contentDisposition, cacheControl, computeMd5,
 * chunkSize, concurrent, userMetadata.
 */
public object FfiConverterTypeWriteOptions : FfiConverterRustBuffer<WriteOptions> {
    override fun read(buf: ByteBuffer): WriteOptions {
        return WriteOptions(
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterMapStringString.read(buf),
        )
    }

    /**
     * With all three strings null and an empty map, the size is 1 + 1 + 1 + 1 + 8 + 4 + 4 = 20
     * bytes.
     */
    override fun allocationSize(value: WriteOptions): ULong = (
            FfiConverterOptionalString.allocationSize(value.`contentType`) +
            FfiConverterOptionalString.allocationSize(value.`contentDisposition`) +
            FfiConverterOptionalString.allocationSize(value.`cacheControl`) +
            FfiConverterBoolean.allocationSize(value.`computeMd5`) +
            FfiConverterULong.allocationSize(value.`chunkSize`) +
            FfiConverterUInt.allocationSize(value.`concurrent`) +
            FfiConverterMapStringString.allocationSize(value.`userMetadata`)
    )

    override fun write(value: WriteOptions, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.`contentType`, buf)
        FfiConverterOptionalString.write(value.`contentDisposition`, buf)
        FfiConverterOptionalString.write(value.`cacheControl`, buf)
        FfiConverterBoolean.write(value.`computeMd5`, buf)
        FfiConverterULong.write(value.`chunkSize`, buf)
        // concurrent is lowered to an Int with the same bits, so values above Int.MAX_VALUE go out
        // negative and read back unchanged.
        FfiConverterUInt.write(value.`concurrent`, buf)
        FfiConverterMapStringString.write(value.`userMetadata`, buf)
    }
}
