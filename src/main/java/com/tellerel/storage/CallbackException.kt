/*
 * Wraps a callback failure reason, shown as message "reason=<text>"; the companion ErrorHandler
 * lifts the native error buffer through FfiConverterTypeCallbackError on an error status.
 */
package com.tellerel.storage

/**
 * The error a ProgressListener or CancelToken callback may report.
 */
sealed class CallbackException : kotlin.Exception() {
    class Failed(
        val `reason`: kotlin.String) : CallbackException() {
        override val message
            get() = "reason=${ `reason` }"
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CallbackException> {
        override fun lift(error_buf: RustBuffer.ByValue): CallbackException = FfiConverterTypeCallbackError.lift(error_buf)
    }
}
