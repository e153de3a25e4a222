/*
 * Encodes a BridgeSpace as total followed by free, both through FfiConverterULong. read must take
 * them in that same order, or the two values would swap without any error.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeSpace : FfiConverterRustBuffer<BridgeSpace> {
    override fun read(buf: ByteBuffer): BridgeSpace =
        BridgeSpace(
            total = FfiConverterULong.read(buf),
            free = FfiConverterULong.read(buf),
        )

    override fun allocationSize(value: BridgeSpace) =
        (
            FfiConverterULong.allocationSize(value.total) +
                FfiConverterULong.allocationSize(value.free)
        )

    override fun write(
        value: BridgeSpace,
        buf: ByteBuffer,
    ) {
        FfiConverterULong.write(value.total, buf)
        FfiConverterULong.write(value.free, buf)
    }
}
