/*
 * Converts a BridgeEntry to and from a buffer by writing its fields back to back in the order
 * path, isDir, size, modifiedMs, with nothing marking where one field ends. Because of that, read,
 * write and allocationSize must use the same order and converters.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeEntry : FfiConverterRustBuffer<BridgeEntry> {
    /**
     * Named arguments are evaluated in the order they are written, which is what makes read
     * consume the buffer in the order write filled it.
     */
    override fun read(buf: ByteBuffer): BridgeEntry =
        BridgeEntry(
            path = FfiConverterString.read(buf),
            isDir = FfiConverterBoolean.read(buf),
            size = FfiConverterULong.read(buf),
            modifiedMs = FfiConverterOptionalLong.read(buf),
        )

    override fun allocationSize(value: BridgeEntry) =
        (
            FfiConverterString.allocationSize(value.path) +
                FfiConverterBoolean.allocationSize(value.isDir) +
                FfiConverterULong.allocationSize(value.size) +
                FfiConverterOptionalLong.allocationSize(value.modifiedMs)
        )

    override fun write(
        value: BridgeEntry,
        buf: ByteBuffer,
    ) {
        FfiConverterString.write(value.path, buf)
        FfiConverterBoolean.write(value.isDir, buf)
        FfiConverterULong.write(value.size, buf)
        FfiConverterOptionalLong.write(value.modifiedMs, buf)
    }
}
