/*
 * Converts CancelToken values to and from 64-bit handles; read and write carry the same handle as
 * one long in a buffer.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeCancelToken: FfiConverter<CancelToken, Long> {
    internal val handleMap = UniffiHandleMap<CancelToken>()

    override fun lower(value: CancelToken): Long {
        if (value is CancelTokenImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    override fun lift(value: Long): CancelToken {
        // A clear low bit means a native handle, which is wrapped in CancelTokenImpl; any other
        // handle is taken out of handleMap, so it can be lifted only once.
        if ((value and 1L) == 0L) {
            return CancelTokenImpl(UniffiWithHandle, value)
        }
        return handleMap.remove(value)
    }

    override fun read(buf: ByteBuffer): CancelToken {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: CancelToken): ULong = 8UL

    override fun write(value: CancelToken, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
