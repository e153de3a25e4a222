/*
 * Serializes a string map as its count followed by each key and value, using FfiConverterString;
 * an empty map takes only the 4 count bytes.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

// An i32 count, then key and value strings in turn.
internal object FfiConverterMapStringString : FfiConverterRustBuffer<Map<String, String>> {
    /**
     * put evaluates its arguments left to right, so each key is read before its value; a repeated
     * key keeps the last value read.
     */
    override fun read(buf: ByteBuffer): Map<String, String> =
        buildMap { repeat(buf.getInt()) { put(FfiConverterString.read(buf), FfiConverterString.read(buf)) } }

    override fun allocationSize(value: Map<String, String>): ULong =
        4UL + value.entries.sumOf { FfiConverterString.allocationSize(it.key) + FfiConverterString.allocationSize(it.value) }

    override fun write(value: Map<String, String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterString.write(v, buf)
        }
    }
}
