package com.tellerel.storage

/**
 * Options for a write operation.
 */
data class WriteOptions(
    /** MIME content type. */
    var `contentType`: kotlin.String?, 
    /** Content-Disposition header value. */
    var `contentDisposition`: kotlin.String?, 
    /** Cache-Control header value. */
    var `cacheControl`: kotlin.String?, 
    /** Whether to compute an MD5 hash. */
    var `computeMd5`: kotlin.Boolean = false, 
    /** Chunk size in bytes. */
    var `chunkSize`: kotlin.ULong = 0uL, 
    /** Maximum in-flight concurrent operations. */
    var `concurrent`: kotlin.UInt = 0u, 
    /** Arbitrary user metadata key-value pairs. */
    var `userMetadata`: Map<kotlin.String, kotlin.String> = mapOf()
) {
    /**
     * The empty companion allows extensions on WriteOptions.Companion. By default, chunkSize and
     * concurrent are zero and userMetadata is empty.
     */
    companion object
}
