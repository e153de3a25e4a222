package com.tellerel.storage

/**
 * Sealed, so a when over the subtypes can be exhaustive. Every subtype except Cancelled carries
 * one string v1, and its message is "v1=" plus that text. For example, NotFound("a/b") reads
 * "v1=a/b".
 */
sealed class StorageException: kotlin.Exception() {
    class NotFound(
        val `v1`: kotlin.String) : StorageException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    class InvalidConfig(
        val `v1`: kotlin.String) : StorageException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    class UnsupportedProvider(
        val `v1`: kotlin.String) : StorageException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    class PermissionDenied(
        val `v1`: kotlin.String) : StorageException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    class AlreadyExists(
        val `v1`: kotlin.String) : StorageException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    class Network(
        val `v1`: kotlin.String) : StorageException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    class DeviceDetached(
        val `v1`: kotlin.String) : StorageException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    class OutOfSpace(
        val `v1`: kotlin.String) : StorageException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    class Io(
        val `v1`: kotlin.String) : StorageException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    class Unsupported(
        val `v1`: kotlin.String) : StorageException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    /**
     * Has no payload, so its message is the empty string rather than a "v1=" form.
     */
    class Cancelled : StorageException() {
        override val message
            get() = ""
        
    }
    
    class Callback(
        val `v1`: kotlin.String) : StorageException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    class Other(
        val `v1`: kotlin.String) : StorageException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    /**
     * Named companion used as the error handler: it lifts a StorageException out of a Rust call's
     * error buffer through FfiConverterTypeStorageError.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<StorageException> {
        override fun lift(error_buf: RustBuffer.ByValue): StorageException = FfiConverterTypeStorageError.lift(error_buf)
    }
}
