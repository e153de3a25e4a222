/*
 * Serializes Capabilities records to and from a byte buffer as a fixed sequence of fourteen
 * fields: a provider string, four booleans, two unsigned longs, then seven booleans. read,
 * allocationSize and write must list the fields in the same order, because nothing in the buffer
 * marks where one field ends and the next begins.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeCapabilities: FfiConverterRustBuffer<Capabilities> {
    override fun read(buf: ByteBuffer): Capabilities {
        // Arguments are positional, so each read must line up with the constructor's parameter
        // order and with the order write emits; swapping two boolean reads would silently exchange
        // those flags rather than fail.
        return Capabilities(
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Sums the per-field sizes in write order; a field added to write without a matching term here
     * would leave the buffer too small.
     */
    override fun allocationSize(value: Capabilities) = (
            FfiConverterString.allocationSize(value.`provider`) +
            FfiConverterBoolean.allocationSize(value.`list`) +
            FfiConverterBoolean.allocationSize(value.`listWithStartAfter`) +
            FfiConverterBoolean.allocationSize(value.`write`) +
            FfiConverterBoolean.allocationSize(value.`writeCanAppend`) +
            FfiConverterULong.allocationSize(value.`writeMultiMinSize`) +
            FfiConverterULong.allocationSize(value.`writeMultiMaxSize`) +
            FfiConverterBoolean.allocationSize(value.`read`) +
            FfiConverterBoolean.allocationSize(value.`readWithRange`) +
            FfiConverterBoolean.allocationSize(value.`delete`) +
            FfiConverterBoolean.allocationSize(value.`copy`) +
            FfiConverterBoolean.allocationSize(value.`rename`) +
            FfiConverterBoolean.allocationSize(value.`stat`) +
            FfiConverterBoolean.allocationSize(value.`presignWrite`)
    )

    override fun write(value: Capabilities, buf: ByteBuffer) {
        FfiConverterString.write(value.`provider`, buf)
        FfiConverterBoolean.write(value.`list`, buf)
        FfiConverterBoolean.write(value.`listWithStartAfter`, buf)
        FfiConverterBoolean.write(value.`write`, buf)
        FfiConverterBoolean.write(value.`writeCanAppend`, buf)
        // The two unsigned size limits come after writeCanAppend and before read, matching the
        // position of the two FfiConverterULong.read calls in read.
        FfiConverterULong.write(value.`writeMultiMinSize`, buf)
        FfiConverterULong.write(value.`writeMultiMaxSize`, buf)
        FfiConverterBoolean.write(value.`read`, buf)
        FfiConverterBoolean.write(value.`readWithRange`, buf)
        FfiConverterBoolean.write(value.`delete`, buf)
        FfiConverterBoolean.write(value.`copy`, buf)
        FfiConverterBoolean.write(value.`rename`, buf)
        FfiConverterBoolean.write(value.`stat`, buf)
        FfiConverterBoolean.write(value.`presignWrite`, buf)
    }
}
