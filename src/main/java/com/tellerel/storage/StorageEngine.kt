/*
 * Wraps a native storage engine object in a Kotlin class and forwards each operation through
 * UniffiLib. Each instance owns one native handle, and an atomic call counter decides when that
 * handle is released. callWithHandle raises the counter around each native call, while destroy or
 * close removes the creation count, so the clean action runs only after the last in-flight call
 * returns. Synchronous methods lift the native result directly. Suspend methods hand the newly
 * created future, along with its poll, complete and free functions and a lift step, to
 * uniffiRustCallAsync. The constructor and the suspend methods turn native failures into
 * StorageException through StorageException.ErrorHandler.
 */
package com.tellerel.storage

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * destroy and close give an explicit release point for the native object, and UniffiLib.CLEANER
 * was also given a clean action when the handle-taking constructor ran.
 */
public open class StorageEngine : Disposable, AutoCloseable, StorageEngineInterface
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable =  UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     */
    constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = null
    }

    // Lowers config and calls the native constructor first. A failure status is raised as
    // StorageException by the error handler before the handle-taking constructor runs.
    public constructor(config: StorageConfig) :
        this(UniffiWithHandle,
            uniffiRustCallWithError(StorageException.ErrorHandler) { uniffiRustCallStatus ->
                UniffiLib.uniffi_storage_engine_fn_constructor_storageengine_new(
                    FfiConverterTypeStorageConfig.lower(config),
                    uniffiRustCallStatus)
            })

    // The native handle owned by this instance; 0 marks an instance built with NoHandle.
    protected val handle: Long
    // Null only for NoHandle instances; the shown code reaches clean() at most once, because the
    // counter can never climb back up from 0.
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1, standing for the owner's reference. Each in-flight call adds 1, and destroy
    // removes the initial 1. When the count reaches 0 the clean action runs, and callWithHandle
    // refuses to raise it from 0.
    private val callCounter: AtomicLong = AtomicLong(1L)

    // True as soon as destroy has run, even while in-flight calls still hold the count above 0 and
    // keep the native object alive.
    val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    // The compareAndSet turns repeat calls into no-ops, so the initial count is removed only once.
    // With no calls running, the count goes from 1 to 0 and clean runs here. With one call
    // running, it goes from 2 to 1, and clean runs when that call's finally block brings it to 0.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Lets the engine be used in Kotlin use blocks; it simply calls destroy.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Runs block with a cloned handle while the counter is raised, so a concurrent destroy cannot
    // bring the count to 0 in the middle of the call. The loop rereads the counter and retries
    // whenever another thread changed it between get and compareAndSet.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A count of 0 means destroy has run and no call is in flight, so the clean action has
            // already been triggered.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses the increment at Long.MAX_VALUE so that c + 1 cannot wrap around to a
            // negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // block receives the result of uniffiCloneHandle, not the stored handle. If cloning
            // throws, the finally block still undoes the increment, so the count returns to its
            // previous value.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) :
        Runnable {
        /**
         * Calls the native free function with the stored handle through uniffiRustCall, which is
         * given no error handler.
         */
        override fun run() {
            // A zero handle has nothing to free on the native side.
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_storage_engine_fn_free_storageengine(handle, status)
            }
        }
    }

    // Calls the native clone function on the stored handle each time and returns the value it
    // yields. callWithHandle passes this value, not the stored handle, to every native method.
    public fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_storage_engine_fn_clone_storageengine(handle, status)
        }
    }

    // Synchronous: the native call runs on the calling thread inside callWithHandle, and the
    // result is lifted into Capabilities. Unlike the constructor and the suspend methods, it
    // passes no error handler.
    public override fun `capabilities`(): Capabilities =
        callWithHandle {
    FfiConverterTypeCapabilities.lift(
    uniffiRustCall() { uniffiRustCallStatus -> 
    UniffiLib.uniffi_storage_engine_fn_method_storageengine_capabilities(
        it,
        uniffiRustCallStatus)})
    }
    

    // callWithHandle wraps only the creation of the native future, so the counter stays raised
    // just while the future is made. uniffiRustCallAsync then polls, completes and frees the
    // future with the rust_buffer functions and lifts the buffer into an optional ULong, which may
    // be null.
    @Throws(StorageException::class) override suspend fun `compactManifest`(): kotlin.ULong? {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_storage_engine_fn_method_storageengine_compact_manifest(
                    `ptr` = it,
                
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_storage_engine_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalULong.lift(it) },
            // Error FFI converter
            StorageException.ErrorHandler,
        )
    
    }
    
    

    // Returns nothing, so it uses the void future functions and lifts the result to Unit. The key
    // is lowered to a native string first.
    @Throws(StorageException::class) override suspend fun `delete`(`key`: kotlin.String) {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_storage_engine_fn_method_storageengine_delete(
                    `ptr` = it,
                    `key` = FfiConverterString.lower(`key`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_storage_engine_rust_future_free_void(future) },
            // lift function
            { Unit },
            // Error FFI converter
            StorageException.ErrorHandler,
        )
    
    }
    
    

    // progress and cancel are optional, and null is lowered as an absent value. dest is a path
    // string, and the buffer result is lifted into ObjectMeta.
    @Throws(StorageException::class) override suspend fun `downloadToFile`(`key`: kotlin.String, `dest`: kotlin.String, `opts`: TransferOptions, `progress`: ProgressListener?, `cancel`: CancelToken?): ObjectMeta {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_storage_engine_fn_method_storageengine_download_to_file(
                    `ptr` = it,
                    `key` = FfiConverterString.lower(`key`),
                    `dest` = FfiConverterString.lower(`dest`),
                    `opts` = FfiConverterTypeTransferOptions.lower(`opts`),
                    `progress` = FfiConverterOptionalTypeProgressListener.lower(`progress`),
                    `cancel` = FfiConverterOptionalTypeCancelToken.lower(`cancel`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_storage_engine_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeObjectMeta.lift(it) },
            // Error FFI converter
            StorageException.ErrorHandler,
        )
    
    }
    
    

    // The Boolean result comes back through the i8 future functions and is lifted with
    // FfiConverterBoolean.
    @Throws(StorageException::class) override suspend fun `exists`(`key`: kotlin.String): kotlin.Boolean {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_storage_engine_fn_method_storageengine_exists(
                    `ptr` = it,
                    `key` = FfiConverterString.lower(`key`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_i8(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_i8(future, continuation) },
            { future -> UniffiLib.ffi_storage_engine_rust_future_free_i8(future) },
            // lift function
            { FfiConverterBoolean.lift(it) },
            // Error FFI converter
            StorageException.ErrorHandler,
        )
    
    }
    
    

    // The prefix and opts are lowered together, and the buffer result is lifted into a list of
    // ObjectEntry.
    @Throws(StorageException::class) override suspend fun `list`(`prefix`: kotlin.String, `opts`: ListOptions): List<ObjectEntry> {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_storage_engine_fn_method_storageengine_list(
                    `ptr` = it,
                    `prefix` = FfiConverterString.lower(`prefix`),
                    `opts` = FfiConverterTypeListOptions.lower(`opts`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_storage_engine_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeObjectEntry.lift(it) },
            // Error FFI converter
            StorageException.ErrorHandler,
        )
    
    }
    
    

    // Takes nothing but the handle and, like exists, reads an i8 result that is lifted to a
    // Boolean.
    @Throws(StorageException::class) override suspend fun `needsCompaction`(): kotlin.Boolean {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_storage_engine_fn_method_storageengine_needs_compaction(
                    `ptr` = it,
                
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_i8(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_i8(future, continuation) },
            { future -> UniffiLib.ffi_storage_engine_rust_future_free_i8(future) },
            // lift function
            { FfiConverterBoolean.lift(it) },
            // Error FFI converter
            StorageException.ErrorHandler,
        )
    
    }
    
    

    // Not a suspend call: it lifts a ListSession object from the native result on the calling
    // thread and passes no error handler.
    override fun `openListSession`(`prefix`: kotlin.String, `opts`: ListOptions): ListSession =
        callWithHandle {
    FfiConverterTypeListSession.lift(
    uniffiRustCall() { uniffiRustCallStatus -> 
    UniffiLib.uniffi_storage_engine_fn_method_storageengine_open_list_session(
        it,
        FfiConverterString.lower(`prefix`),FfiConverterTypeListOptions.lower(`opts`),
        uniffiRustCallStatus)})
    }
    

    // expireSecs is lowered as an unsigned 64-bit value, and the buffer result is lifted into
    // PresignedPut.
    @Throws(StorageException::class) override suspend fun `presignPut`(`key`: kotlin.String, `expireSecs`: kotlin.ULong, `opts`: WriteOptions): PresignedPut {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_storage_engine_fn_method_storageengine_presign_put(
                    `ptr` = it,
                    `key` = FfiConverterString.lower(`key`),
                    `expireSecs` = FfiConverterULong.lower(`expireSecs`),
                    `opts` = FfiConverterTypeWriteOptions.lower(`opts`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_storage_engine_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypePresignedPut.lift(it) },
            // Error FFI converter
            StorageException.ErrorHandler,
        )
    
    }
    
    

    // Takes nothing but the handle and lifts the buffer result into VolumeStatus.
    @Throws(StorageException::class) override suspend fun `probe`(): VolumeStatus {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_storage_engine_fn_method_storageengine_probe(
                    `ptr` = it,
                
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_storage_engine_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeVolumeStatus.lift(it) },
            // Error FFI converter
            StorageException.ErrorHandler,
        )
    
    }
    
    

    // Synchronous and without an error handler; the native string result is lifted into a Kotlin
    // String.
    public override fun `provider`(): kotlin.String =
        callWithHandle {
    FfiConverterString.lift(
    uniffiRustCall() { uniffiRustCallStatus -> 
    UniffiLib.uniffi_storage_engine_fn_method_storageengine_provider(
        it,
        uniffiRustCallStatus)})
    }
    

    // A null range is lowered as an absent option, and the buffer result is lifted into a
    // ByteArray.
    @Throws(StorageException::class) override suspend fun `read`(`key`: kotlin.String, `range`: ByteRange?): kotlin.ByteArray {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_storage_engine_fn_method_storageengine_read(
                    `ptr` = it,
                    `key` = FfiConverterString.lower(`key`),
                    `range` = FfiConverterOptionalTypeByteRange.lower(`range`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_storage_engine_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterByteArray.lift(it) },
            // Error FFI converter
            StorageException.ErrorHandler,
        )
    
    }
    
    

    // Follows the same pattern as exists, but lifts ObjectMeta from a buffer instead of a Boolean
    // from an i8.
    @Throws(StorageException::class) override suspend fun `stat`(`key`: kotlin.String): ObjectMeta {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_storage_engine_fn_method_storageengine_stat(
                    `ptr` = it,
                    `key` = FfiConverterString.lower(`key`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_storage_engine_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeObjectMeta.lift(it) },
            // Error FFI converter
            StorageException.ErrorHandler,
        )
    
    }
    
    

    // Mirrors downloadToFile, but takes src instead of dest and WriteOptions instead of
    // TransferOptions.
    @Throws(StorageException::class) override suspend fun `uploadFile`(`key`: kotlin.String, `src`: kotlin.String, `opts`: WriteOptions, `progress`: ProgressListener?, `cancel`: CancelToken?): ObjectMeta {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_storage_engine_fn_method_storageengine_upload_file(
                    `ptr` = it,
                    `key` = FfiConverterString.lower(`key`),
                    `src` = FfiConverterString.lower(`src`),
                    `opts` = FfiConverterTypeWriteOptions.lower(`opts`),
                    `progress` = FfiConverterOptionalTypeProgressListener.lower(`progress`),
                    `cancel` = FfiConverterOptionalTypeCancelToken.lower(`cancel`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_storage_engine_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeObjectMeta.lift(it) },
            // Error FFI converter
            StorageException.ErrorHandler,
        )
    
    }
    
    

    // Like uploadFile, but the bytes in data are lowered and sent in place of a source path.
    @Throws(StorageException::class) override suspend fun `write`(`key`: kotlin.String, `data`: kotlin.ByteArray, `opts`: WriteOptions, `progress`: ProgressListener?, `cancel`: CancelToken?): ObjectMeta {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_storage_engine_fn_method_storageengine_write(
                    `ptr` = it,
                    `key` = FfiConverterString.lower(`key`),
                    `data` = FfiConverterByteArray.lower(`data`),
                    `opts` = FfiConverterTypeWriteOptions.lower(`opts`),
                    `progress` = FfiConverterOptionalTypeProgressListener.lower(`progress`),
                    `cancel` = FfiConverterOptionalTypeCancelToken.lower(`cancel`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_storage_engine_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeObjectMeta.lift(it) },
            // Error FFI converter
            StorageException.ErrorHandler,
        )
    
    }
    
    

    // An empty companion object, so extension functions can be declared on
    // StorageEngine.Companion.
    public companion object

}
