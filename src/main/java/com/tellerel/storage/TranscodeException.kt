package com.tellerel.storage

/**
 * Sealed, with the same pattern as StorageException: one string v1 rendered as "v1=<text>", except
 * for Cancelled.
 */
sealed class TranscodeException : kotlin.Exception() {
    class UnsupportedContainer(
        val `v1`: kotlin.String) : TranscodeException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    class UnsupportedCodec(
        val `v1`: kotlin.String) : TranscodeException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    class Ffmpeg(
        val `v1`: kotlin.String) : TranscodeException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    /**
     * Carries nothing, and its message is empty.
     */
    class Cancelled : TranscodeException() {
        override val message
            get() = ""
        
    }
    
    class NotFound(
        val `v1`: kotlin.String) : TranscodeException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    class Io(
        val `v1`: kotlin.String) : TranscodeException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    class InvalidOption(
        val `v1`: kotlin.String) : TranscodeException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    class Other(
        val `v1`: kotlin.String) : TranscodeException() {
        override val message
            get() = "v1=${ `v1` }"
        
    }
    
    /**
     * Lifts a TranscodeException from the Rust call's error buffer through
     * FfiConverterTypeTranscodeError.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<TranscodeException> {
        override fun lift(error_buf: RustBuffer.ByValue): TranscodeException = FfiConverterTypeTranscodeError.lift(error_buf)
    }
}
