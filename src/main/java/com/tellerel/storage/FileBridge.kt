package com.tellerel.storage

/**
 * File access the engine calls back into (the usb provider). Paths are '/'-separated and relative
 * to the bridged volume; handles come from openRead/openWrite and end with close.
 */
interface FileBridge {
    @Throws(BridgeException::class)
    fun `stat`(`path`: kotlin.String): BridgeEntry

    @Throws(BridgeException::class)
    fun `list`(`path`: kotlin.String): List<BridgeEntry>

    @Throws(BridgeException::class)
    fun `createDir`(`path`: kotlin.String)

    @Throws(BridgeException::class)
    fun `delete`(`path`: kotlin.String, `recursive`: kotlin.Boolean)

    @Throws(BridgeException::class)
    fun `rename`(`from`: kotlin.String, `to`: kotlin.String)

    @Throws(BridgeException::class)
    fun `openRead`(`path`: kotlin.String): kotlin.ULong

    @Throws(BridgeException::class)
    fun `readAt`(`handle`: kotlin.ULong, `offset`: kotlin.ULong, `len`: kotlin.UInt): kotlin.ByteArray

    @Throws(BridgeException::class)
    fun `openWrite`(`path`: kotlin.String, `append`: kotlin.Boolean): kotlin.ULong

    @Throws(BridgeException::class)
    fun `writeChunk`(`handle`: kotlin.ULong, `data`: kotlin.ByteArray)

    @Throws(BridgeException::class)
    fun `close`(`handle`: kotlin.ULong)

    @Throws(BridgeException::class)
    fun `space`(): BridgeSpace
}
