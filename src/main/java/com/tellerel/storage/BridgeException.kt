/*
 * Turns the bridge's failures into five exception types, each wrapping one bridgeMessage string
 * and reporting it as message in the form "bridgeMessage=<text>". When a native call reports an
 * error status, the companion ErrorHandler lifts the serialized error buffer through
 * FfiConverterTypeBridgeError, and uniffiCheckCallStatus throws the result.
 */
package com.tellerel.storage

/**
 * Failures a FileBridge reports to the engine; each carries one message.
 */
sealed class BridgeException : kotlin.Exception() {
    class NotFound(
        val `bridgeMessage`: kotlin.String) : BridgeException() {
        /**
         * For example, a bridgeMessage of "disk gone" yields the message "bridgeMessage=disk
         * gone".
         */
        override val message
            get() = "bridgeMessage=${ `bridgeMessage` }"
    }

    class PermissionDenied(
        val `bridgeMessage`: kotlin.String) : BridgeException() {
        override val message
            get() = "bridgeMessage=${ `bridgeMessage` }"
    }

    class Detached(
        val `bridgeMessage`: kotlin.String) : BridgeException() {
        override val message
            get() = "bridgeMessage=${ `bridgeMessage` }"
    }

    class OutOfSpace(
        val `bridgeMessage`: kotlin.String) : BridgeException() {
        override val message
            get() = "bridgeMessage=${ `bridgeMessage` }"
    }

    class Failed(
        val `bridgeMessage`: kotlin.String) : BridgeException() {
        override val message
            get() = "bridgeMessage=${ `bridgeMessage` }"
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<BridgeException> {
        override fun lift(error_buf: RustBuffer.ByValue): BridgeException = FfiConverterTypeBridgeError.lift(error_buf)
    }
}
