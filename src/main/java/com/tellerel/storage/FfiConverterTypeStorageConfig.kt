/*
 * Serializes StorageConfig into a ByteBuffer as nine fields in fixed order: provider and bucket as
 * required strings, six optional strings from endpoint through root, then the extra map. read
 * builds the record positionally, allocationSize sums each field's size, and write emits the same
 * sequence, so all three must change together.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeStorageConfig: FfiConverterRustBuffer<StorageConfig> {
    override fun read(buf: ByteBuffer): StorageConfig {
        // Six adjacent optional strings share one converter, so a misordered read here raises no
        // error; it just places, say, the region value into endpoint.
        return StorageConfig(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterMapStringString.read(buf),
        )
    }

    override fun allocationSize(value: StorageConfig) = (
            FfiConverterString.allocationSize(value.`provider`) +
            FfiConverterString.allocationSize(value.`bucket`) +
            FfiConverterOptionalString.allocationSize(value.`endpoint`) +
            FfiConverterOptionalString.allocationSize(value.`region`) +
            FfiConverterOptionalString.allocationSize(value.`accessKey`) +
            FfiConverterOptionalString.allocationSize(value.`secretKey`) +
            FfiConverterOptionalString.allocationSize(value.`sessionToken`) +
            FfiConverterOptionalString.allocationSize(value.`root`) +
            FfiConverterMapStringString.allocationSize(value.`extra`)
    )

    /**
     * Every field is written even when null, leaving FfiConverterOptionalString to encode absence,
     * so the field count never varies.
     */
    override fun write(value: StorageConfig, buf: ByteBuffer) {
            FfiConverterString.write(value.`provider`, buf)
            FfiConverterString.write(value.`bucket`, buf)
            FfiConverterOptionalString.write(value.`endpoint`, buf)
            FfiConverterOptionalString.write(value.`region`, buf)
            FfiConverterOptionalString.write(value.`accessKey`, buf)
            FfiConverterOptionalString.write(value.`secretKey`, buf)
            FfiConverterOptionalString.write(value.`sessionToken`, buf)
            FfiConverterOptionalString.write(value.`root`, buf)
            FfiConverterMapStringString.write(value.`extra`, buf)
    }
}
