/*
 * Encodes a list of ProviderInfo as a 4-byte Int count followed by each element in order,
 * delegating every element to FfiConverterTypeProviderInfo.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeProviderInfo : FfiConverterRustBuffer<List<ProviderInfo>> {
    override fun read(buf: ByteBuffer): List<ProviderInfo> {
        val len = buf.getInt()
        return List<ProviderInfo>(len) {
            FfiConverterTypeProviderInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<ProviderInfo>): ULong {
        val sizeForLength = 4UL
        // Sums the per-element sizes. For example, three items of 10 bytes each need 4 + 30 = 34
        // bytes, and an empty list needs only the 4-byte count.
        val sizeForItems = value.map { FfiConverterTypeProviderInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(
        value: List<ProviderInfo>,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeProviderInfo.write(it, buf)
        }
    }
}
