/*
 * Serializes ProviderInfo as two consecutive strings, id followed by displayName, with
 * allocationSize adding their two sizes.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeProviderInfo: FfiConverterRustBuffer<ProviderInfo> {
    override fun read(buf: ByteBuffer): ProviderInfo {
        // Both fields are strings, so swapping these reads would still decode without error but
        // exchange id and displayName.
        return ProviderInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: ProviderInfo) = (
            FfiConverterString.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`displayName`)
    )

    override fun write(value: ProviderInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.`id`, buf)
            FfiConverterString.write(value.`displayName`, buf)
    }
}
