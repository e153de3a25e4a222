/*
 * Holds thirteen nullable callback references as a JNA Structure, so native code can read them as
 * a table of function pointers laid out in the declared field order. The nested by-value subclass
 * lets the same table be passed by value instead of by pointer. uniffiSetValue overwrites every
 * field of an existing instance with the values from another one. Any callback not given to a
 * constructor stays null.
 */
package com.tellerel.storage

import com.sun.jna.Structure

@Structure.FieldOrder("uniffiFree", "uniffiClone", "stat", "list", "createDir", "delete", "rename", "openRead", "readAt", "openWrite", "writeChunk", "close", "space")
internal open class UniffiVTableCallbackInterfaceFileBridge(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var stat: UniffiCallbackInterfaceFileBridgeMethod0? = null,
    @JvmField var list: UniffiCallbackInterfaceFileBridgeMethod1? = null,
    @JvmField var createDir: UniffiCallbackInterfaceFileBridgeMethod2? = null,
    @JvmField var delete: UniffiCallbackInterfaceFileBridgeMethod3? = null,
    @JvmField var rename: UniffiCallbackInterfaceFileBridgeMethod4? = null,
    @JvmField var openRead: UniffiCallbackInterfaceFileBridgeMethod5? = null,
    @JvmField var readAt: UniffiCallbackInterfaceFileBridgeMethod6? = null,
    @JvmField var openWrite: UniffiCallbackInterfaceFileBridgeMethod7? = null,
    @JvmField var writeChunk: UniffiCallbackInterfaceFileBridgeMethod8? = null,
    @JvmField var close: UniffiCallbackInterfaceFileBridgeMethod9? = null,
    @JvmField var space: UniffiCallbackInterfaceFileBridgeMethod10? = null,
) : Structure() {
    /**
     * Because it implements Structure.ByValue, JNA copies the whole table inline when an instance
     * is passed to or returned from a native call.
     */
    @Suppress("INTERFACE_STATIC")
    public class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        stat: UniffiCallbackInterfaceFileBridgeMethod0? = null,
        list: UniffiCallbackInterfaceFileBridgeMethod1? = null,
        createDir: UniffiCallbackInterfaceFileBridgeMethod2? = null,
        delete: UniffiCallbackInterfaceFileBridgeMethod3? = null,
        rename: UniffiCallbackInterfaceFileBridgeMethod4? = null,
        openRead: UniffiCallbackInterfaceFileBridgeMethod5? = null,
        readAt: UniffiCallbackInterfaceFileBridgeMethod6? = null,
        openWrite: UniffiCallbackInterfaceFileBridgeMethod7? = null,
        writeChunk: UniffiCallbackInterfaceFileBridgeMethod8? = null,
        close: UniffiCallbackInterfaceFileBridgeMethod9? = null,
        space: UniffiCallbackInterfaceFileBridgeMethod10? = null,
    ): UniffiVTableCallbackInterfaceFileBridge(uniffiFree, uniffiClone, stat, list, createDir, delete, rename, openRead, readAt, openWrite, writeChunk, close, space), Structure.ByValue

    /**
     * Copies all thirteen references into this same instance in place, one field at a time, so
     * nothing new is allocated.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceFileBridge) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        stat = other.stat
        list = other.list
        createDir = other.createDir
        delete = other.delete
        rename = other.rename
        openRead = other.openRead
        readAt = other.readAt
        openWrite = other.openWrite
        writeChunk = other.writeChunk
        close = other.close
        space = other.space
    }

}
