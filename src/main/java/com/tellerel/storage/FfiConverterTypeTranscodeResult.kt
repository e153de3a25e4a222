/*
 * Encodes TranscodeResult as the src and dest strings followed by outputSize and elapsedMs as
 * unsigned longs. read, write and allocationSize all use that same order. allocationSize adds up
 * the sizes of the four fields, so the total changes with the lengths of the two strings.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeTranscodeResult : FfiConverterRustBuffer<TranscodeResult> {
    override fun read(buf: ByteBuffer): TranscodeResult {
        // The values go to the constructor by position, so swapping the two string reads would
        // silently exchange src and dest.
        return TranscodeResult(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: TranscodeResult): ULong = (
            FfiConverterString.allocationSize(value.`src`) +
            FfiConverterString.allocationSize(value.`dest`) +
            FfiConverterULong.allocationSize(value.`outputSize`) +
            FfiConverterULong.allocationSize(value.`elapsedMs`)
    )

    override fun write(value: TranscodeResult, buf: ByteBuffer) {
        FfiConverterString.write(value.`src`, buf)
        FfiConverterString.write(value.`dest`, buf)
        FfiConverterULong.write(value.`outputSize`, buf)
        FfiConverterULong.write(value.`elapsedMs`, buf)
    }
}
