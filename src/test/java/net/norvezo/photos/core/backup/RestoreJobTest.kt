/*
 * Backs up real media made by ffmpeg and heif-enc to a Cos target, deletes items from the phone,
 * then previews and restores them through the container's restore service. Each test runs backUp,
 * lose, preparePreview and run in that order: preparePreview fills restore.preview and run updates
 * restore.progress. Restored items are checked by the stamp OriginalContentStamp reads from them,
 * and the restored video is also checked with ffmpeg and ffprobe. External commands go through
 * tool, which fails the test with the command's output on a non-zero exit.
 */
package net.norvezo.photos.core.backup

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.norvezo.photos.AppTestRunner
import net.norvezo.photos.AzaleaApp
import net.norvezo.photos.connect
import net.norvezo.photos.core.storage.StorageProfile
import net.norvezo.photos.core.storage.StorageProvider
import net.norvezo.photos.core.util.ContentHasher
import net.norvezo.photos.installFromPlay
import net.norvezo.photos.stubs.PhoneProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** Job 14: back up to a cos target, lose items on the phone, preview and restore them. */
@RunWith(AppTestRunner::class)
class RestoreJobTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The application comes back typed as AzaleaApp; every service is reached through its
     * container.
     */
    private val app = ApplicationProvider.getApplicationContext<AzaleaApp>()
    private val container get() = app.container
    private val restore get() = container.restore
    /**
     * A getter that creates the folder again on each access, so every use can write into it.
     */
    private val camera get() = File(tmp.root, "media/DCIM/Camera").apply { mkdirs() }
    /**
     * A fresh bucket per test instance keeps one test's objects out of another's count.
     */
    private val bucket = "restore-${UUID.randomUUID()}-1250000000"

    @Before
    fun playInstallWithCosTarget() {
        // The Cos profile is made active without any access keys, after the stub server has
        // started.
        installFromPlay(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        connect(app)
        StubServer.start()
        container.cloud.upsertProfile(
            StorageProfile(provider = StorageProvider.Cos, bucket = bucket, endpoint = "cos.example"),
            activate = true,
        )
    }

    @Test
    fun restoresExactlyWhatThePhoneLacks(): Unit = runBlocking {
        // backUp maps each name to the MD5 of its bytes as backed up.
        val md5s = backUp(photo("a.jpg", "red"), photo("b.jpg", "green"), photo("c.jpg", "blue"), clip("d.mp4"))
        val gone = setOf("a.jpg", "c.jpg", "d.mp4")
        // The clip's frames are hashed before it is deleted, for comparison with the restored
        // copy.
        val frames = frames(File(camera, "d.mp4"))
        lose(gone)

        val engine = container.cloud.sharedEngine()
        restore.preparePreview(engine)
        // Two photos and one video to write; b.jpg is still on the phone and is skipped; 4 items
        // on the target.
        assertEquals(RestorePreview(photosToWrite = 2, videosToWrite = 1, skipped = 1, remoteTotal = 4), restore.preview.value)
        restore.run(engine, convertIosFormats = false)
        // currentFilename is cleared so that only the counts and the phase are compared.
        assertEquals(RestoreProgress(phase = "done", total = 4, skipped = 1, imported = 3), restore.progress.value.copy(currentFilename = null))

        val phone = container.media.loadAll().associateBy { it.displayName }
        assertEquals(setOf("a.jpg", "b.jpg", "c.jpg", "d.mp4"), phone.keys)
        assertTrue(phone.getValue("d.mp4").isVideo)
        // Each restored item carries, as its stamp, the MD5 of the bytes that were backed up.
        for (name in gone) assertEquals(name, md5s[name], stampOf(name))
        // Other tools read the stamped clip (its index before its media data): the same frames, the stamp as its comment.
        val clip = restored("d.mp4")
        assertEquals(frames, frames(clip))
        // ffprobe must read the stamp as the comment tag in the format metadata.
        assertEquals(OriginalContentStamp.format(md5s.getValue("d.mp4")), tool("ffprobe", "-v", "error", "-show_entries", "format_tags=comment", "-of", "default=nw=1:nk=1", clip.path).trim())

        // The next backup knows the restored items by their stamps: it writes no object and marks them done.
        container.backup.runNow()
        val counts = container.backup.snapshot.value.counts
        // The restored items are matched by their stamps, so none is pending or failed, and the
        // target still holds exactly 4 objects.
        assertEquals(listOf(0, 0, 4), listOf(counts.resourcesPending, counts.resourcesFailed, objects()))
        assertEquals(md5s.values.toSet(), container.database.exportLocalContentMd5s().toSet())
        restore.preparePreview(engine)
        // Afterwards, everything on the target counts as present on the phone.
        assertEquals(RestorePreview(skipped = 4, remoteTotal = 4), restore.preview.value)
    }

    @Test
    fun convertsHeicAndMovWhenAsked(): Unit = runBlocking {
        // A one-frame yellow PNG from ffmpeg is encoded by heif-enc into the HEIC photo.
        val png = File(tmp.root, "src.png").also { ffmpeg("-f", "lavfi", "-i", "color=c=yellow:size=32x32", "-frames:v", "1", it.path) }
        val heic = File(camera, "IMG_0001.HEIC").also { tool("heif-enc", "-o", it.path, png.path) }
        val md5s = backUp(heic, clip("IMG_0002.MOV"))
        lose(md5s.keys)

        val engine = container.cloud.sharedEngine()
        restore.preparePreview(engine)
        assertEquals(
            RestorePreview(photosToWrite = 1, videosToWrite = 1, remoteTotal = 2, hasConvertibleIosFormats = true),
            restore.preview.value,
        )
        // With conversion on, HEIC becomes .jpg (image/jpeg) and MOV becomes .mp4 (video/mp4),
        // while each keeps its original file's MD5 as its stamp.
        restore.run(engine, convertIosFormats = true)
        assertEquals(
            RestoreProgress(phase = "done", total = 2, imported = 2, isIosLibrary = true),
            restore.progress.value.copy(currentFilename = null),
        )

        val phone = container.media.loadAll().associate { it.displayName to it.mimeType }
        assertEquals(mapOf("IMG_0001.jpg" to "image/jpeg", "IMG_0002.mp4" to "video/mp4"), phone)
        assertEquals(md5s["IMG_0001.HEIC"], stampOf("IMG_0001.jpg"))
        assertEquals(md5s["IMG_0002.MOV"], stampOf("IMG_0002.mp4"))
    }

    @Test
    fun cancelStopsBetweenItems(): Unit = runBlocking {
        val md5s = backUp(photo("a.jpg", "red"), photo("b.jpg", "green"), photo("c.jpg", "blue"))
        lose(md5s.keys)

        val engine = container.cloud.sharedEngine()
        restore.preparePreview(engine)
        // The run's downloads leave this thread, so the watcher cancels while the first item is under way.
        val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
            restore.progress.first { it.currentFilename != null }
            restore.requestCancel()
        }
        restore.run(engine, convertIosFormats = false)
        watcher.join()
        // Cancelling during the first item lets it finish: 1 of 3 imported.
        assertEquals(RestoreProgress(phase = "cancelled", total = 3, imported = 1), restore.progress.value.copy(currentFilename = null))
        assertEquals(1, container.media.loadAll().size)

        // The restored item counts as present (its stamp), the other two are still to write.
        restore.preparePreview(engine)
        assertEquals(RestorePreview(photosToWrite = 2, skipped = 1, remoteTotal = 3), restore.preview.value)
    }

    /** Serves the camera folder as the phone's media store, backs it up; the MD5 of each file by name. */
    private suspend fun backUp(vararg files: File): Map<String, String> {
        // The media store is served from tmp/media, then one backup pass runs; the assertion
        // message shows lastError.
        PhoneProviders.mediaStore(File(tmp.root, "media"))
        container.backup.runNow()
        val snapshot = container.backup.snapshot.value
        assertEquals("${snapshot.lastError}", BackupPhase.Completed, snapshot.phase)
        // MD5s are taken from the files' bytes as they are at this point.
        return files.associate { it.name to ContentHasher.md5Hex(it.readBytes()) }
    }

    /** How many media objects the target holds, in the engine stand-in's folder. */
    private fun objects() = File(System.getenv("STORAGE_ENGINE_ROOT"), "cos/cos.example/$bucket/media").walk().count { it.isFile && !it.name.startsWith(".") }

    /**
     * Deletes through the content resolver every phone item whose display name is in names.
     */
    private fun lose(names: Set<String>) =
        container.media.loadAll().filter { it.displayName in names }.forEach { app.contentResolver.delete(it.uri, null, null) }

    /** A copy of the phone's item [name], its bytes as the media store serves them. */
    private fun restored(name: String): File {
        // Exactly one phone item must have this name; its bytes are copied into a fresh temporary
        // folder.
        val asset = container.media.loadAll().single { it.displayName == name }
        val copy = File(tmp.newFolder(), name)
        app.contentResolver.openInputStream(asset.uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        return copy
    }

    private fun stampOf(name: String): String? = OriginalContentStamp.readFromFile(restored(name))

    /** The MD5 of a video's frames as ffmpeg reads them through the file's index. */
    private fun frames(file: File) = ffmpeg("-i", file.path, "-map", "0:v", "-c", "copy", "-f", "md5", "-")

    /**
     * A single 32x32 frame in the named colour, in the format the file's extension gives.
     */
    private fun photo(name: String, colour: String) =
        File(camera, name).also { ffmpeg("-f", "lavfi", "-i", "color=c=$colour:size=32x32", "-frames:v", "1", it.path) }

    /**
     * A one-second 64x64 test pattern in mpeg4. +faststart puts the index before the media data.
     */
    private fun clip(name: String) =
        File(camera, name).also { ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=64x64", "-t", "1", "-c:v", "mpeg4", "-movflags", "+faststart", it.path) }

    /**
     * No stdin, only errors on the output, and existing files overwritten.
     */
    private fun ffmpeg(vararg args: String) = tool("ffmpeg", "-nostdin", "-loglevel", "error", "-y", *args)

    /**
     * stderr is merged into stdout, and the output is read to its end before waitFor. check throws
     * with the command name and its output when the exit code is not 0.
     */
    private fun tool(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.first()}: $output" }
        return output
    }
}
