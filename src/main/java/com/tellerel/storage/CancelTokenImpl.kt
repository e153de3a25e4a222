package com.tellerel.storage

/**
 * A CancelToken that lives on the native side. Each call passes a cloned handle; the own handle is
 * freed by the cleaner.
 */
public open class CancelTokenImpl internal constructor(withHandle: UniffiWithHandle, private val handle: Long) : CancelToken {
    init {
        UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // Captures only the Long, so the action does not keep this object reachable.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            uniffiRustCall { status -> UniffiLib.uniffi_storage_engine_fn_free_canceltoken(handle, status) }
        }
    }

    fun uniffiCloneHandle(): Long =
        uniffiRustCall { status -> UniffiLib.uniffi_storage_engine_fn_clone_canceltoken(handle, status) }

    @Throws(CallbackException::class)
    override fun `isCancelled`(): kotlin.Boolean = FfiConverterBoolean.lift(
        uniffiRustCallWithError(CallbackException.ErrorHandler) { status ->
            UniffiLib.uniffi_storage_engine_fn_method_canceltoken_is_cancelled(uniffiCloneHandle(), status)
        })
}
