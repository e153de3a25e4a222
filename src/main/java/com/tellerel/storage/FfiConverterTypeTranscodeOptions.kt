/*
 * Encodes TranscodeOptions as three fields in a fixed order: imageQuality as an unsigned byte,
 * then preserveMetadata and overwrite as booleans. read passes them by position to the
 * constructor. Reordering the fields in write, read or the constructor would change which flag
 * gets which value, and nothing reports the error.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeTranscodeOptions : FfiConverterRustBuffer<TranscodeOptions> {
    override fun read(buf: ByteBuffer): TranscodeOptions {
        return TranscodeOptions(
            FfiConverterUByte.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: TranscodeOptions): ULong = (
            FfiConverterUByte.allocationSize(value.`imageQuality`) +
            FfiConverterBoolean.allocationSize(value.`preserveMetadata`) +
            FfiConverterBoolean.allocationSize(value.`overwrite`)
    )

    override fun write(value: TranscodeOptions, buf: ByteBuffer) {
        FfiConverterUByte.write(value.`imageQuality`, buf)
        FfiConverterBoolean.write(value.`preserveMetadata`, buf)
        FfiConverterBoolean.write(value.`overwrite`, buf)
    }
}
