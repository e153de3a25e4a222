/*
 * Serializes ObjectMeta records to and from a ByteBuffer as twelve fields laid end to end, each
 * handled by the converter for its type. read, allocationSize and write walk the fields in one
 * fixed order: key, mode, contentLength, the optional strings and long, md5Source, and last the
 * userMetadata map. A buffer from write decodes only if read consumes the same sequence, and
 * allocationSize must sum exactly the bytes write emits.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeObjectMeta: FfiConverterRustBuffer<ObjectMeta> {
    override fun read(buf: ByteBuffer): ObjectMeta {
        // Constructor arguments are positional, so each read must line up with the matching
        // ObjectMeta parameter; swapping two optional-string reads would compile but silently
        // exchange, for instance, contentType and contentMd5.
        return ObjectMeta(
            FfiConverterString.read(buf),
            FfiConverterTypeObjectMode.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterTypeMd5Source.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalLong.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterMapStringString.read(buf),
        )
    }

    /**
     * The result is the sum of the per-field sizes, and each optional field adds whatever its
     * converter reports for null or a present value.
     */
    override fun allocationSize(value: ObjectMeta) = (
            FfiConverterString.allocationSize(value.`key`) +
            FfiConverterTypeObjectMode.allocationSize(value.`mode`) +
            FfiConverterULong.allocationSize(value.`contentLength`) +
            FfiConverterOptionalString.allocationSize(value.`contentType`) +
            FfiConverterOptionalString.allocationSize(value.`contentMd5`) +
            FfiConverterTypeMd5Source.allocationSize(value.`md5Source`) +
            FfiConverterOptionalString.allocationSize(value.`etag`) +
            FfiConverterOptionalLong.allocationSize(value.`lastModifiedMs`) +
            FfiConverterOptionalString.allocationSize(value.`contentDisposition`) +
            FfiConverterOptionalString.allocationSize(value.`cacheControl`) +
            FfiConverterOptionalString.allocationSize(value.`version`) +
            FfiConverterMapStringString.allocationSize(value.`userMetadata`)
    )

    /**
     * This order mirrors read, so a new field has to go in at the same position in all three
     * methods.
     */
    override fun write(value: ObjectMeta, buf: ByteBuffer) {
            FfiConverterString.write(value.`key`, buf)
            FfiConverterTypeObjectMode.write(value.`mode`, buf)
            FfiConverterULong.write(value.`contentLength`, buf)
            FfiConverterOptionalString.write(value.`contentType`, buf)
            FfiConverterOptionalString.write(value.`contentMd5`, buf)
            FfiConverterTypeMd5Source.write(value.`md5Source`, buf)
            FfiConverterOptionalString.write(value.`etag`, buf)
            FfiConverterOptionalLong.write(value.`lastModifiedMs`, buf)
            FfiConverterOptionalString.write(value.`contentDisposition`, buf)
            FfiConverterOptionalString.write(value.`cacheControl`, buf)
            FfiConverterOptionalString.write(value.`version`, buf)
            FfiConverterMapStringString.write(value.`userMetadata`, buf)
    }
}
