/*
 * Wraps a native file-bridge object, identified by a Long handle, and forwards filesystem
 * operations to UniffiLib functions. Each operation runs inside callWithHandle, which raises a
 * shared call counter so the native object cannot be freed mid-call, lowers the arguments with
 * FfiConverters, checks the returned status through BridgeException.ErrorHandler and lifts the
 * result. The counter starts at 1 for the owner; destroy drops that reference once, and whichever
 * decrement reaches zero runs the cleanable, which frees the native handle.
 */
package com.tellerel.storage

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class FileBridgeImpl : Disposable, AutoCloseable, FileBridge {
    /**
     * Zero marks an object built with NoHandle; uniffiCloneHandle and UniffiCleanAction both test
     * for it.
     */
    protected val handle: Long
    /**
     * Null for NoHandle objects, so each `cleanable?.clean()` call on them does nothing.
     */
    protected val cleanable: UniffiCleaner.Cleanable?

    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    /**
     * Each bridge method receives this cloned handle rather than the stored one; NoHandle objects
     * fail here with InternalException before any native call.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        val status = UniffiRustCallStatus()
        val cloned = UniffiLib.uniffi_storage_engine_fn_clone_filebridge(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return cloned
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs when clean() is called from destroy or callWithHandle; it holds only the handle, so
         * it never keeps the wrapper reachable.
         */
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_storage_engine_fn_free_filebridge(handle, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    /**
     * Delegates to destroy, whose atomic flag already limits it to one effect however often close
     * is called.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Starts at 1 for the owner's reference, and each running call adds 1. Example: one call in
     * flight gives 2; destroy during it drops the count to 1, and the call's finally block drops
     * it to 0 and cleans.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    /**
     * The flag must flip first, so a repeated destroy cannot decrement the counter a second time
     * and free the handle under a running call.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) {
            cleanable?.clean()
        }
    }

    /**
     * A zero count means the handle is already released, so the call is refused instead of using a
     * freed handle.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses the call rather than letting c + 1 wrap to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The finally block runs even when the block throws a BridgeException, so a failed
            // call still gives back its count.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment performed above.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Constructor for objects backed by a native handle.
    internal constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The cleaner registration pairs this wrapper with an action that holds only the handle.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)

    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    /**
     * The counter is released inside callWithHandle before lift converts the raw value, so lifting
     * is not counted as part of the call.
     */
    @Throws(BridgeException::class)
    override fun `stat`(`path`: kotlin.String): BridgeEntry = FfiConverterTypeBridgeEntry.lift(callWithHandle {
        val status = UniffiRustCallStatus()
        val value = UniffiLib.uniffi_storage_engine_fn_method_filebridge_stat(
                it, FfiConverterString.lower(`path`), status)
        uniffiCheckCallStatus(BridgeException.ErrorHandler, status)
        value
    })

    @Throws(BridgeException::class)
    override fun `list`(`path`: kotlin.String): List<BridgeEntry> = FfiConverterSequenceTypeBridgeEntry.lift(callWithHandle {
        val status = UniffiRustCallStatus()
        val value = UniffiLib.uniffi_storage_engine_fn_method_filebridge_list(
                it, FfiConverterString.lower(`path`), status)
        uniffiCheckCallStatus(BridgeException.ErrorHandler, status)
        value
    })

    @Throws(BridgeException::class)
    override fun `createDir`(`path`: kotlin.String) = callWithHandle {
        val status = UniffiRustCallStatus()
        UniffiLib.uniffi_storage_engine_fn_method_filebridge_create_dir(
                it, FfiConverterString.lower(`path`), status)
        uniffiCheckCallStatus(BridgeException.ErrorHandler, status)
        Unit
    }

    @Throws(BridgeException::class)
    override fun `delete`(`path`: kotlin.String, `recursive`: kotlin.Boolean) = callWithHandle {
        val status = UniffiRustCallStatus()
        UniffiLib.uniffi_storage_engine_fn_method_filebridge_delete(
                it, FfiConverterString.lower(`path`), FfiConverterBoolean.lower(`recursive`), status)
        uniffiCheckCallStatus(BridgeException.ErrorHandler, status)
        Unit
    }

    @Throws(BridgeException::class)
    override fun `rename`(`from`: kotlin.String, `to`: kotlin.String) = callWithHandle {
        val status = UniffiRustCallStatus()
        UniffiLib.uniffi_storage_engine_fn_method_filebridge_rename(
                it, FfiConverterString.lower(`from`), FfiConverterString.lower(`to`), status)
        uniffiCheckCallStatus(BridgeException.ErrorHandler, status)
        Unit
    }

    /**
     * Returns a ULong file handle that readAt and close(handle) take later; it is separate from
     * the bridge's own handle field.
     */
    @Throws(BridgeException::class)
    override fun `openRead`(`path`: kotlin.String): ULong = FfiConverterULong.lift(callWithHandle {
        val status = UniffiRustCallStatus()
        val value = UniffiLib.uniffi_storage_engine_fn_method_filebridge_open_read(
                it, FfiConverterString.lower(`path`), status)
        uniffiCheckCallStatus(BridgeException.ErrorHandler, status)
        value
    })

    @Throws(BridgeException::class)
    override fun `readAt`(`handle`: ULong, `offset`: ULong, `len`: kotlin.UInt): kotlin.ByteArray = FfiConverterByteArray.lift(callWithHandle {
        val status = UniffiRustCallStatus()
        val value = UniffiLib.uniffi_storage_engine_fn_method_filebridge_read_at(
                it, FfiConverterULong.lower(`handle`), FfiConverterULong.lower(`offset`), FfiConverterUInt.lower(`len`), status)
        uniffiCheckCallStatus(BridgeException.ErrorHandler, status)
        value
    })

    @Throws(BridgeException::class)
    override fun `openWrite`(`path`: kotlin.String, `append`: kotlin.Boolean): ULong = FfiConverterULong.lift(callWithHandle {
        val status = UniffiRustCallStatus()
        val value = UniffiLib.uniffi_storage_engine_fn_method_filebridge_open_write(
                it, FfiConverterString.lower(`path`), FfiConverterBoolean.lower(`append`), status)
        uniffiCheckCallStatus(BridgeException.ErrorHandler, status)
        value
    })

    @Throws(BridgeException::class)
    override fun `writeChunk`(`handle`: ULong, `data`: kotlin.ByteArray) = callWithHandle {
        val status = UniffiRustCallStatus()
        UniffiLib.uniffi_storage_engine_fn_method_filebridge_write_chunk(
                it, FfiConverterULong.lower(`handle`), FfiConverterByteArray.lower(`data`), status)
        uniffiCheckCallStatus(BridgeException.ErrorHandler, status)
        Unit
    }

    @Throws(BridgeException::class)
    override fun `close`(`handle`: ULong) = callWithHandle {
        val status = UniffiRustCallStatus()
        UniffiLib.uniffi_storage_engine_fn_method_filebridge_close(
                it, FfiConverterULong.lower(`handle`), status)
        uniffiCheckCallStatus(BridgeException.ErrorHandler, status)
        Unit
    }

    @Throws(BridgeException::class)
    override fun `space`(): BridgeSpace = FfiConverterTypeBridgeSpace.lift(callWithHandle {
        val status = UniffiRustCallStatus()
        val value = UniffiLib.uniffi_storage_engine_fn_method_filebridge_space(
                it, status)
        uniffiCheckCallStatus(BridgeException.ErrorHandler, status)
        value
    })

    companion object
}
