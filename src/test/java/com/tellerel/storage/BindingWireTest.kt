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

    @Before
    fun playInstall() = installFromPlay(app)

    private fun engine(provider: String = "cos") =
        StorageEngine(StorageConfig(provider, "b-${UUID.randomUUID()}", null, null, "ak", "sk", null, "root"))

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
        assertTrue(thrown<StorageException.UnsupportedProvider> { engine("ftp") }.v1.contains("ftp"))
        val e = engine()
        val key = "照片/2024/a.txt"
        val data = "hello, 相册".toByteArray()
        val meta = mapOf("x-storage-md5" to md5Hex(data), "album" to "夏天")
        e.write(key, data, WriteOptions("text/plain", null, "no-cache", userMetadata = meta), null, null)
        e.write("照片/b.txt", byteArrayOf(7), WriteOptions(null, null, null), null, null)

        val st = e.stat(key)
        assertEquals(listOf(key, ObjectMode.FILE, data.size.toULong(), "text/plain", md5Hex(data), md5Hex(data), "no-cache", meta),
            listOf(st.key, st.mode, st.contentLength, st.contentType, st.contentMd5, st.etag, st.cacheControl, st.userMetadata))
        assertArrayEquals(data.copyOfRange(2, 5), e.read(key, ByteRange(2u, 5u)))
        assertArrayEquals(data.copyOfRange(7, data.size), e.read(key, ByteRange(7u, null)))
        assertArrayEquals(data, e.read(key, null))

        assertEquals(listOf(key, "照片/b.txt"), e.list("照片/", ListOptions(true, 0u, false)).map { it.key })
        val level = e.list("照片/", ListOptions(false, 0u, true))
        assertEquals(listOf("照片/2024/" to ObjectMode.DIR, "照片/b.txt" to ObjectMode.FILE), level.map { it.key to it.meta.mode })
        assertEquals("b.txt", level[1].name)

        assertTrue(e.exists(key))
        e.delete(key)
        assertFalse(e.exists(key))
        thrown<StorageException.NotFound> { e.stat(key) }
    }

    @Test
    fun transfersReportProgressAndStopWhenCancelled(): Unit = runBlocking {
        val e = engine("s3")
        val bytes = ByteArray(10_000) { (it * 31).toByte() }
        val src = tmp.newFile("src.bin").apply { writeBytes(bytes) }
        val seen = mutableListOf<Pair<ULong, ULong>>()
        val cancelled = AtomicBoolean(false)
        val progress = object : ProgressListener {
            override fun onProgress(transferred: ULong, total: ULong) {
                synchronized(seen) { seen += transferred to total }
            }
        }
        val cancel = object : CancelToken {
            override fun isCancelled() = cancelled.get()
        }
        val chunks = listOf(4096uL, 8192uL, 10_000uL).map { it to 10_000uL }

        assertEquals(md5Hex(bytes), e.uploadFile("v/a.bin", src.path, WriteOptions(null, null, null, chunkSize = 4096u), progress, cancel).contentMd5)
        assertEquals(chunks, seen)
        seen.clear()
        val dest = File(tmp.root, "dest.bin")
        e.downloadToFile("v/a.bin", dest.path, TransferOptions(4096u), progress, cancel)
        assertArrayEquals(bytes, dest.readBytes())
        assertEquals(chunks, seen)

        // Cancelled after the first chunk: the engine stops and keeps no partial object or file.
        val cancelling = object : ProgressListener {
            override fun onProgress(transferred: ULong, total: ULong) = cancelled.set(true)
        }
        thrown<StorageException.Cancelled> { e.uploadFile("v/b.bin", src.path, WriteOptions(null, null, null, chunkSize = 4096u), cancelling, cancel) }
        assertFalse(e.exists("v/b.bin"))
        cancelled.set(false)
        val partial = File(tmp.root, "partial.bin")
        thrown<StorageException.Cancelled> { e.downloadToFile("v/a.bin", partial.path, TransferOptions(4096u), cancelling, cancel) }
        assertFalse(partial.exists())
    }

    @Test
    fun transcodesHeicAndMov(): Unit = runBlocking {
        fun sh(vararg cmd: String) = assertEquals(0, ProcessBuilder(*cmd).inheritIO().start().waitFor())
        val dir = tmp.root.path
        sh("ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi", "-i", "color=red:size=16x16", "-frames:v", "1", "$dir/a.png")
        sh("heif-enc", "-q", "50", "-o", "$dir/a.heic", "$dir/a.png")
        sh("ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64", "-t", "1", "$dir/a.mov")

        val jpg = transcodeHeicToJpg("$dir/a.heic", "$dir/a.jpg", TranscodeOptions(), null, null)
        val jpgBytes = File("$dir/a.jpg").readBytes()
        assertEquals(jpgBytes.size.toULong(), jpg.outputSize)
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpgBytes.take(2))
        // An existing output stays unless overwrite is set.
        thrown<TranscodeException.Io> { transcodeHeicToJpg("$dir/a.heic", "$dir/a.jpg", TranscodeOptions(), null, null) }
        transcodeHeicToJpg("$dir/a.heic", "$dir/a.jpg", TranscodeOptions(imageQuality = 40u, overwrite = true), null, null)

        val mp4 = transcodeMovToMp4("$dir/a.mov", "$dir/a.mp4", TranscodeOptions(), null, null)
        val mp4Bytes = File("$dir/a.mp4").readBytes()
        assertEquals(listOf("$dir/a.mov", "$dir/a.mp4", mp4Bytes.size.toULong()), listOf(mp4.src, mp4.dest, mp4.outputSize))
        assertEquals("ftypisom", mp4Bytes.copyOfRange(4, 12).decodeToString())

        thrown<TranscodeException.NotFound> { transcodeMovToMp4("$dir/none.mov", "$dir/b.mp4", TranscodeOptions(), null, null) }
    }
}
