package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeError : FfiConverterRustBuffer<BridgeException> {
    override fun read(buf: ByteBuffer): BridgeException {
        // The tag Int comes first, then the message string. Tags run from 1 to 5 in this order. An
        // unknown tag throws rather than being mapped to some variant.
        return when (buf.getInt()) {
            1 -> BridgeException.NotFound(
                FfiConverterString.read(buf),
            )
            2 -> BridgeException.PermissionDenied(
                FfiConverterString.read(buf),
            )
            3 -> BridgeException.Detached(
                FfiConverterString.read(buf),
            )
            4 -> BridgeException.OutOfSpace(
                FfiConverterString.read(buf),
            )
            5 -> BridgeException.Failed(
                FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Every variant costs 4 bytes for the tag plus its message's upper bound. A message "gone"
     * reserves 4 + 4 + 4*3 = 20 bytes.
     */
    override fun allocationSize(value: BridgeException) =
        when (value) {
            is BridgeException.NotFound -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL +
                    FfiConverterString.allocationSize(value.bridgeMessage)
            )
            is BridgeException.PermissionDenied -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL +
                    FfiConverterString.allocationSize(value.bridgeMessage)
            )
            is BridgeException.Detached -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL +
                    FfiConverterString.allocationSize(value.bridgeMessage)
            )
            is BridgeException.OutOfSpace -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL +
                    FfiConverterString.allocationSize(value.bridgeMessage)
            )
            is BridgeException.Failed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL +
                    FfiConverterString.allocationSize(value.bridgeMessage)
            )
        }

    override fun write(
        value: BridgeException,
        buf: ByteBuffer,
    ) {
        // These tags must stay equal to those in read: NotFound 1, PermissionDenied 2, Detached 3,
        // OutOfSpace 4, Failed 5. Reordering or renumbering on one side only would decode errors
        // as the wrong variant.
        when (value) {
            is BridgeException.NotFound -> {
                buf.putInt(1)
                FfiConverterString.write(value.bridgeMessage, buf)
                Unit
            }
            is BridgeException.PermissionDenied -> {
                buf.putInt(2)
                FfiConverterString.write(value.bridgeMessage, buf)
                Unit
            }
            is BridgeException.Detached -> {
                buf.putInt(3)
                FfiConverterString.write(value.bridgeMessage, buf)
                Unit
            }
            is BridgeException.OutOfSpace -> {
                buf.putInt(4)
                FfiConverterString.write(value.bridgeMessage, buf)
                Unit
            }
            is BridgeException.Failed -> {
                buf.putInt(5)
                FfiConverterString.write(value.bridgeMessage, buf)
                Unit
            }
        }
    }
}
