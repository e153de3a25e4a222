/*
 * Serializes ObjectEntry as its key and name strings followed by its meta, whose encoding is
 * delegated to FfiConverterTypeObjectMeta.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeObjectEntry: FfiConverterRustBuffer<ObjectEntry> {
    override fun read(buf: ByteBuffer): ObjectEntry {
        return ObjectEntry(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeObjectMeta.read(buf),
        )
    }

    /**
     * The total includes the nested meta size, so it stays correct however
     * FfiConverterTypeObjectMeta lays that record out.
     */
    override fun allocationSize(value: ObjectEntry) = (
            FfiConverterString.allocationSize(value.`key`) +
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterTypeObjectMeta.allocationSize(value.`meta`)
    )

    override fun write(value: ObjectEntry, buf: ByteBuffer) {
        FfiConverterString.write(value.`key`, buf)
        FfiConverterString.write(value.`name`, buf)
        FfiConverterTypeObjectMeta.write(value.`meta`, buf)
    }
}
