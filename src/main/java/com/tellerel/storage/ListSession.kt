package com.tellerel.storage

/**
 * A paged listing opened by StorageEngine.openListSession. Each call passes a cloned handle; the
 * own handle is freed by the cleaner.
 */
public open class ListSession internal constructor(withHandle: UniffiWithHandle, private val handle: Long) {
    init {
        UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // Captures only the Long, so the action does not keep this object reachable.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            uniffiRustCall { status -> UniffiLib.uniffi_storage_engine_fn_free_listsession(handle, status) }
        }
    }

    fun uniffiCloneHandle(): Long =
        uniffiRustCall { status -> UniffiLib.uniffi_storage_engine_fn_clone_listsession(handle, status) }

    @Throws(StorageException::class)
    suspend fun `isDone`(): kotlin.Boolean = uniffiRustCallAsync(
        UniffiLib.uniffi_storage_engine_fn_method_listsession_is_done(uniffiCloneHandle()),
        { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_i8(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_i8(future, continuation) },
        { future -> UniffiLib.ffi_storage_engine_rust_future_free_i8(future) },
        { FfiConverterBoolean.lift(it) },
        StorageException.ErrorHandler,
    )

    @Throws(StorageException::class)
    suspend fun `nextPage`(`max`: kotlin.UInt): List<ObjectEntry> = uniffiRustCallAsync(
        UniffiLib.uniffi_storage_engine_fn_method_listsession_next_page(uniffiCloneHandle(), FfiConverterUInt.lower(`max`)),
        { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_storage_engine_rust_future_free_rust_buffer(future) },
        { FfiConverterSequenceTypeObjectEntry.lift(it) },
        StorageException.ErrorHandler,
    )
}
