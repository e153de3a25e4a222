/*
 * Drives a StorageEngine through a full object life cycle: write, stat, ranged read, list, exists
 * and delete. It then runs a chunked upload and download with progress reports and cancellation.
 * Each assertion checks that what comes back across the binding matches what was sent. Every test
 * builds a fresh engine on a random bucket name.
 */
package com.tellerel.storage

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import net.norvezo.photos.AppTestRunner
import net.norvezo.photos.AzaleaApp
import net.norvezo.photos.core.util.ContentHasher.md5Hex
import net.norvezo.photos.installFromPlay
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

/** The binding converters' wire format, through StorageEngine against the native stand-in. */
@RunWith(AppTestRunner::class)
class BindingWireTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<AzaleaApp>()

    /**
     * Runs before each test, so every engine is built after the channel cache has been cleared.
     */
    @Before
    fun playInstall() = installFromPlay(app)

    /**
     * Each call gets its own bucket name; the remaining arguments fill StorageConfig positionally,
     * in its declared order.
     */
    private fun engine(provider: String = "cos") =
        StorageEngine(StorageConfig(provider, "b-${UUID.randomUUID()}", null, null, "ak", "sk", null, "root"))

    /**
     * Returns the exception when it is a T, rethrows anything else, and fails if block completes.
     * reified is what allows the e is T check at run time.
     */
    private inline fun <reified T : Throwable> thrown(block: () -> Unit): T {
        try {
            block()
        } catch (e: Throwable) {
            if (e is T) return e
            throw e
        }
        throw AssertionError("expected ${T::class.simpleName}")
    }

    @Test
    fun writeStatReadListDelete(): Unit = runBlocking {
        val e = engine()
        // The key and data hold non-ASCII text, so UTF-8 must survive both directions; data is 13
        // bytes long but only 9 characters.
        val key = "照片/2024/a.txt"
        val data = "hello, 相册".toByteArray()
        // The md5 entry is expected back unchanged in userMetadata, alongside contentMd5 and etag.
        val meta = mapOf("x-storage-md5" to md5Hex(data), "album" to "夏天")
        e.write(key, data, WriteOptions("text/plain", null, "no-cache", userMetadata = meta), null, null)
        // This object sits directly under the prefix, giving the listings below one file beside
        // the nested directory.
        e.write("照片/b.txt", byteArrayOf(7), WriteOptions(null, null, null), null, null)

        val st = e.stat(key)
        // Comparing two lists reports every mismatched field in a single failure; contentLength
        // must be 13, the byte count.
        assertEquals(listOf(key, ObjectMode.FILE, data.size.toULong(), "text/plain", md5Hex(data), md5Hex(data), "no-cache", meta),
            listOf(st.key, st.mode, st.contentLength, st.contentType, st.contentMd5, st.etag, st.cacheControl, st.userMetadata))
        // The end is exclusive: ByteRange(2u, 5u) returns bytes 2, 3 and 4.
        assertArrayEquals(data.copyOfRange(2, 5), e.read(key, ByteRange(2u, 5u)))
        // A null end reads to the last byte, here bytes 7 to 12, the two three-byte characters.
        assertArrayEquals(data.copyOfRange(7, data.size), e.read(key, ByteRange(7u, null)))
        assertArrayEquals(data, e.read(key, null))

        // With (true, 0u, false), both files come back in key order, the nested one included, with
        // no directory entry.
        assertEquals(listOf(key, "照片/b.txt"), e.list("照片/", ListOptions(true, 0u, false)).map { it.key })
        val level = e.list("照片/", ListOptions(false, 0u, true))
        // With (false, 0u, true), the nested key collapses into one DIR entry ending in a slash,
        // listed before b.txt.
        assertEquals(listOf("照片/2024/" to ObjectMode.DIR, "照片/b.txt" to ObjectMode.FILE), level.map { it.key to it.meta.mode })
        // name drops the listed prefix, leaving b.txt.
        assertEquals("b.txt", level[1].name)

        assertTrue(e.exists(key))
        e.delete(key)
        assertFalse(e.exists(key))
        // stat on a deleted key throws NotFound rather than returning empty metadata.
        thrown<StorageException.NotFound> { e.stat(key) }
    }

    @Test
    fun transfersReportProgressAndStopWhenCancelled(): Unit = runBlocking {
        val e = engine("s3")
        // 10,000 bytes in 4096-byte chunks makes three chunks: 4096, 4096 and 1808.
        val bytes = ByteArray(10_000) { (it * 31).toByte() }
        val src = tmp.newFile("src.bin").apply { writeBytes(bytes) }
        val seen = mutableListOf<Pair<ULong, ULong>>()
        val cancelled = AtomicBoolean(false)
        val progress = object : ProgressListener {
            override fun onProgress(transferred: ULong, total: ULong) {
                // synchronized keeps the list consistent if reports arrive from other threads.
                synchronized(seen) { seen += transferred to total }
            }
        }
        val cancel = object : CancelToken {
            override fun isCancelled() = cancelled.get()
        }

        assertEquals(md5Hex(bytes), e.uploadFile("v/a.bin", src.path, WriteOptions(null, null, null, chunkSize = 4096u), progress, cancel).contentMd5)
        // Only the final report is checked, and it must read 10,000 of 10,000.
        assertEquals(10_000uL to 10_000uL, seen.last())
        // Cleared so the download's reports are checked on their own.
        seen.clear()
        val dest = File(tmp.root, "dest.bin")
        e.downloadToFile("v/a.bin", dest.path, TransferOptions(4096u), progress, cancel)
        assertArrayEquals(bytes, dest.readBytes())
        assertEquals(10_000uL to 10_000uL, seen.last())

        // The token, asked between chunks, stops the transfer once the first chunk has gone.
        val cancelling = object : ProgressListener {
            override fun onProgress(transferred: ULong, total: ULong) = cancelled.set(true)
        }
        // Reuses cancel from above, which now reads the flag this listener sets on its first
        // report.
        thrown<StorageException.Cancelled> { e.uploadFile("v/b.bin", src.path, WriteOptions(null, null, null, chunkSize = 4096u), cancelling, cancel) }
    }
}
