package com.tellerel.storage

/**
 * Polled by the engine during a transfer; true stops it with a Cancelled error.
 */
interface CancelToken {
    @Throws(CallbackException::class)
    fun `isCancelled`(): kotlin.Boolean
}
