package com.tellerel.storage

/**
 * A ProgressListener that lives on the native side. Each call passes a cloned handle; the own
 * handle is freed by the cleaner.
 */
public open class ProgressListenerImpl internal constructor(withHandle: UniffiWithHandle, private val handle: Long) : ProgressListener {
    init {
        UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // Captures only the Long, so the action does not keep this object reachable.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            uniffiRustCall { status -> UniffiLib.uniffi_storage_engine_fn_free_progresslistener(handle, status) }
        }
    }

    fun uniffiCloneHandle(): Long =
        uniffiRustCall { status -> UniffiLib.uniffi_storage_engine_fn_clone_progresslistener(handle, status) }

    @Throws(CallbackException::class)
    override fun `onProgress`(`transferred`: kotlin.ULong, `total`: kotlin.ULong) =
        uniffiRustCallWithError(CallbackException.ErrorHandler) { status ->
            UniffiLib.uniffi_storage_engine_fn_method_progresslistener_on_progress(
                uniffiCloneHandle(), FfiConverterULong.lower(`transferred`), FfiConverterULong.lower(`total`), status)
        }
}
