/*
 * Converts StorageException values to and from a byte buffer. Each variant is written as a 4-byte
 * integer tag from 1 to 13, then its single string v1 through FfiConverterString; Cancelled is the
 * one variant with no string. read, allocationSize and write must use the same tag numbers and
 * field order, so that a value passed through write comes back from read as the same variant.
 * allocationSize gives the byte count that write will produce, so a caller can size the buffer
 * before writing.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeStorageError : FfiConverterRustBuffer<StorageException> {
    /**
     * The buffer must be positioned at the start of an encoded error, because the tag is read
     * first and the payload string follows from the same position. For example, tag 3 followed by
     * an encoded string yields NotFound carrying that string.
     */
    override fun read(buf: ByteBuffer): StorageException {
        // A tag outside 1 to 13 falls to else and throws RuntimeException, so a corrupted or
        // mismatched buffer fails here and does not produce a wrong variant.
        return when (buf.getInt()) {
            1 -> StorageException.UnsupportedProvider(FfiConverterString.read(buf))
            2 -> StorageException.InvalidConfig(FfiConverterString.read(buf))
            3 -> StorageException.NotFound(FfiConverterString.read(buf))
            4 -> StorageException.PermissionDenied(FfiConverterString.read(buf))
            5 -> StorageException.AlreadyExists(FfiConverterString.read(buf))
            // Cancelled has no payload, so nothing is read after its tag and the position moves
            // forward by only the 4 tag bytes.
            6 -> StorageException.Cancelled()
            7 -> StorageException.Unsupported(FfiConverterString.read(buf))
            8 -> StorageException.Io(FfiConverterString.read(buf))
            9 -> StorageException.DeviceDetached(FfiConverterString.read(buf))
            10 -> StorageException.OutOfSpace(FfiConverterString.read(buf))
            11 -> StorageException.Network(FfiConverterString.read(buf))
            12 -> StorageException.Callback(FfiConverterString.read(buf))
            13 -> StorageException.Other(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Each size is the 4 bytes that putInt uses for the tag plus the string's own encoded size. A
     * NotFound whose string encodes to 12 bytes needs 16 bytes, and Cancelled needs 4. A new
     * variant needs a branch here, in read and in write, all using one shared tag number.
     */
    override fun allocationSize(value: StorageException): ULong = when (value) {
        is StorageException.UnsupportedProvider -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is StorageException.InvalidConfig -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is StorageException.NotFound -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is StorageException.PermissionDenied -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is StorageException.AlreadyExists -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is StorageException.Cancelled -> (4UL)
        is StorageException.Unsupported -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is StorageException.Io -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is StorageException.DeviceDetached -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is StorageException.OutOfSpace -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is StorageException.Network -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is StorageException.Callback -> (4UL +
            FfiConverterString.allocationSize(value.v1))
        is StorageException.Other -> (4UL +
            FfiConverterString.allocationSize(value.v1))
    }

    /**
     * Each branch writes the tag with putInt, then the payload, and moves the buffer position
     * forward. The buffer should have at least allocationSize(value) bytes remaining, and putInt
     * throws BufferOverflowException when fewer than four remain.
     */
    override fun write(value: StorageException, buf: ByteBuffer) {
        when (value) {
            is StorageException.UnsupportedProvider -> {
                buf.putInt(1)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is StorageException.InvalidConfig -> {
                buf.putInt(2)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is StorageException.NotFound -> {
                buf.putInt(3)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is StorageException.PermissionDenied -> {
                buf.putInt(4)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is StorageException.AlreadyExists -> {
                buf.putInt(5)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is StorageException.Cancelled -> {
                // The tag alone encodes Cancelled, which matches the payload-free read of tag 6
                // and the 4-byte size.
                buf.putInt(6)
                Unit
            }
            is StorageException.Unsupported -> {
                buf.putInt(7)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is StorageException.Io -> {
                buf.putInt(8)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is StorageException.DeviceDetached -> {
                buf.putInt(9)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is StorageException.OutOfSpace -> {
                buf.putInt(10)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is StorageException.Network -> {
                buf.putInt(11)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is StorageException.Callback -> {
                buf.putInt(12)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is StorageException.Other -> {
                buf.putInt(13)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }
    }


}
