/*
 * Serializes VolumeStatus field by field; read passes values to the constructor by position, so
 * read, allocationSize and write must all keep the same order.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

/**
 * Fields in declaration order: mounted, writable, totalBytes, freeBytes, filesystem.
 */
public object FfiConverterTypeVolumeStatus : FfiConverterRustBuffer<VolumeStatus> {
    override fun read(buf: ByteBuffer): VolumeStatus {
        return VolumeStatus(
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * With filesystem null this is 1 + 1 + 8 + 8 + 1 = 19 bytes; a present name adds the string's
     * own size.
     */
    override fun allocationSize(value: VolumeStatus): ULong = (
            FfiConverterBoolean.allocationSize(value.`mounted`) +
            FfiConverterBoolean.allocationSize(value.`writable`) +
            FfiConverterULong.allocationSize(value.`totalBytes`) +
            FfiConverterULong.allocationSize(value.`freeBytes`) +
            FfiConverterOptionalString.allocationSize(value.`filesystem`)
    )

    /**
     * Changing this order without changing read in step would shift every later field.
     */
    override fun write(value: VolumeStatus, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.`mounted`, buf)
        FfiConverterBoolean.write(value.`writable`, buf)
        FfiConverterULong.write(value.`totalBytes`, buf)
        FfiConverterULong.write(value.`freeBytes`, buf)
        FfiConverterOptionalString.write(value.`filesystem`, buf)
    }
}
