/*
 * Encodes TransferOptions as chunkSize, an unsigned long, followed by concurrent, an unsigned int.
 * read takes them in the same order and passes them by position to the constructor. allocationSize
 * is the sum of the two field sizes.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeTransferOptions : FfiConverterRustBuffer<TransferOptions> {
    override fun read(buf: ByteBuffer): TransferOptions {
        return TransferOptions(
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: TransferOptions): ULong = (
            FfiConverterULong.allocationSize(value.`chunkSize`) +
            FfiConverterUInt.allocationSize(value.`concurrent`)
    )

    override fun write(value: TransferOptions, buf: ByteBuffer) {
        FfiConverterULong.write(value.`chunkSize`, buf)
        FfiConverterUInt.write(value.`concurrent`, buf)
    }
}
