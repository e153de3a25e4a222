/*
 * Encodes a CallbackException as a 4-byte Int variant tag followed by that variant's fields.
 * Failed is tagged 1 and carries only its reason string.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeCallbackError : FfiConverterRustBuffer<CallbackException> {
    override fun read(buf: ByteBuffer): CallbackException {
        // Any tag other than 1 throws here, so a new variant needs a matching tag in both read and
        // write.
        return when (buf.getInt()) {
            1 -> CallbackException.Failed(
                FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * For example, the reason "ab" reserves 4 + (4 + 2 × 3) = 14 bytes, since FfiConverterString
     * budgets 3 bytes per character.
     */
    override fun allocationSize(value: CallbackException) =
        when (value) {
            is CallbackException.Failed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL +
                    FfiConverterString.allocationSize(value.reason)
            )
        }

    override fun write(
        value: CallbackException,
        buf: ByteBuffer,
    ) {
        when (value) {
            is CallbackException.Failed -> {
                buf.putInt(1)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
        }
    }
}
