package com.tellerel.storage

/**
 * A listing opened by StorageEngine.openListSession; its handle is freed by the cleaner.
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
}
