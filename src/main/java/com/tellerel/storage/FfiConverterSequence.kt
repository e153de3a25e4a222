/*
 * Serializes a list as its count followed by each item, in list order, through the inner
 * converter; the two objects bind it to BridgeEntry and ObjectEntry.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

// An i32 count, then the items.
internal open class FfiConverterSequence<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<List<T>> {
    /**
     * Items are read in order, one inner read for each counted item.
     */
    override fun read(buf: ByteBuffer): List<T> = List(buf.getInt()) { inner.read(buf) }

    override fun allocationSize(value: List<T>): ULong = 4UL + value.sumOf { inner.allocationSize(it) }

    override fun write(value: List<T>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { inner.write(it, buf) }
    }
}

internal object FfiConverterSequenceTypeBridgeEntry : FfiConverterSequence<BridgeEntry>(FfiConverterTypeBridgeEntry)

internal object FfiConverterSequenceTypeObjectEntry : FfiConverterSequence<ObjectEntry>(FfiConverterTypeObjectEntry)
