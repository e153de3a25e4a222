/*
 * Converts FileBridge values to and from 64-bit handles, stored in buffers as one long; lower
 * passes FileBridgeImpl objects by the handle from uniffiCloneHandle and registers any other
 * implementation in handleMap.
 */
package com.tellerel.storage

import java.nio.ByteBuffer

public object FfiConverterTypeFileBridge: FfiConverter<FileBridge, Long> {
    internal val handleMap = UniffiHandleMap<FileBridge>()

    override fun lower(value: FileBridge): Long {
        if (value is FileBridgeImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    override fun lift(value: Long): FileBridge {
        // Handles with a clear low bit are wrapped as FileBridgeImpl; any other handle is removed
        // from handleMap.
        if ((value and 1L) == 0L) {
            return FileBridgeImpl(UniffiWithHandle, value)
        }
        return handleMap.remove(value)
    }

    override fun read(buf: ByteBuffer): FileBridge {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: FileBridge): ULong = 8UL

    override fun write(value: FileBridge, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
