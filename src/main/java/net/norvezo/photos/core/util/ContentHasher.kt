package net.norvezo.photos.core.util

import java.io.File
import java.security.MessageDigest

/** Lowercase hex MD5, the form stored in the index and in x-storage-md5. */
object ContentHasher {
    fun md5Hex(bytes: ByteArray): String = hex(MessageDigest.getInstance("MD5").digest(bytes))

    fun md5HexOfFile(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.forEachBlock(256 * 1024) { buf, n -> digest.update(buf, 0, n) }
        return hex(digest.digest())
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
