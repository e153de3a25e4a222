package com.tellerel.storage

/**
 * Only provider, capabilities and openListSession can be called outside a coroutine. Every other
 * member suspends.
 */
interface StorageEngineInterface {
    fun `provider`(): kotlin.String
    fun `capabilities`(): Capabilities
    suspend fun `read`(`key`: kotlin.String, `range`: ByteRange?): kotlin.ByteArray
    suspend fun `stat`(`key`: kotlin.String): ObjectMeta
    suspend fun `exists`(`key`: kotlin.String): kotlin.Boolean
    suspend fun `list`(`prefix`: kotlin.String, `opts`: ListOptions): List<ObjectEntry>
    /**
     * Unlike list, this does not suspend. It returns a ListSession, not the entries.
     */
    fun `openListSession`(`prefix`: kotlin.String, `opts`: ListOptions): ListSession
    suspend fun `write`(`key`: kotlin.String, `data`: kotlin.ByteArray, `opts`: WriteOptions, `progress`: ProgressListener?, `cancel`: CancelToken?): ObjectMeta
    suspend fun `uploadFile`(`key`: kotlin.String, `src`: kotlin.String, `opts`: WriteOptions, `progress`: ProgressListener?, `cancel`: CancelToken?): ObjectMeta
    suspend fun `downloadToFile`(`key`: kotlin.String, `dest`: kotlin.String, `opts`: TransferOptions, `progress`: ProgressListener?, `cancel`: CancelToken?): ObjectMeta
    /**
     * expireSecs is unsigned, so a negative expiry cannot be passed.
     */
    suspend fun `presignPut`(`key`: kotlin.String, `expireSecs`: kotlin.ULong, `opts`: WriteOptions): PresignedPut
    suspend fun `delete`(`key`: kotlin.String)
    suspend fun `probe`(): VolumeStatus
    /**
     * Returns an unsigned count. needsCompaction is a separate suspending query.
     */
    suspend fun `compactManifest`(): kotlin.ULong?
    suspend fun `needsCompaction`(): kotlin.Boolean

    companion object
}
