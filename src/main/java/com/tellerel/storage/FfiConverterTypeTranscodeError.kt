/*
 * Converts TranscodeException values to and from a byte buffer. Each value is a 4-byte integer tag
 * from 1 to 8 followed by the variant's string v1, except Cancelled, which is the tag alone. These
 * tag numbers are separate from the storage error tags, so tag 5 means Cancelled here but
 * AlreadyExists there. A buffer must be read with the converter for the type it was written with.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeTranscodeError : FfiConverterRustBuffer<TranscodeException> {
    override fun read(buf: ByteBuffer): TranscodeException {
        // Any tag outside 1 to 8, including 0 or a storage-error tag such as 9, throws
        // RuntimeException and returns no value.
        return when (buf.getInt()) {
            1 -> TranscodeException.UnsupportedCodec(FfiConverterString.read(buf))
            2 -> TranscodeException.UnsupportedContainer(FfiConverterString.read(buf))
            3 -> TranscodeException.Ffmpeg(FfiConverterString.read(buf))
            4 -> TranscodeException.Io(FfiConverterString.read(buf))
            5 -> TranscodeException.Cancelled()
            6 -> TranscodeException.InvalidOption(FfiConverterString.read(buf))
            7 -> TranscodeException.NotFound(FfiConverterString.read(buf))
            8 -> TranscodeException.Other(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Each size is the 4 tag bytes plus the string's encoded size, and Cancelled is 4 alone,
     * matching what write emits for every tag.
     */
    override fun allocationSize(value: TranscodeException): ULong = when (value) {
        is TranscodeException.UnsupportedCodec -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is TranscodeException.UnsupportedContainer -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is TranscodeException.Ffmpeg -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is TranscodeException.Io -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is TranscodeException.Cancelled -> (4UL)
        is TranscodeException.InvalidOption -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is TranscodeException.NotFound -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is TranscodeException.Other -> (4UL +
            FfiConverterString.allocationSize(value.v1))
    }

    override fun write(value: TranscodeException, buf: ByteBuffer) {
        when (value) {
            is TranscodeException.UnsupportedCodec -> {
                buf.putInt(1)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is TranscodeException.UnsupportedContainer -> {
                buf.putInt(2)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is TranscodeException.Ffmpeg -> {
                buf.putInt(3)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is TranscodeException.Io -> {
                buf.putInt(4)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is TranscodeException.Cancelled -> {
                // Tag 5 with no payload mirrors read, which builds Cancelled without reading any
                // further bytes.
                buf.putInt(5)
                Unit
            }
            is TranscodeException.InvalidOption -> {
                buf.putInt(6)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is TranscodeException.NotFound -> {
                buf.putInt(7)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is TranscodeException.Other -> {
                buf.putInt(8)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }
    }


}
