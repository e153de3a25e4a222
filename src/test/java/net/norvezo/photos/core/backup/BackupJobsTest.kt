/*
 * Drives backup end to end through the app's container. Each test serves a fake camera folder as
 * the media store with seed, makes a storage profile active with activate, runs backup, then
 * checks the progress snapshot, the local database and the objects in the storage engine's folder.
 * playInstall runs before every test so that backup has permissions, a network and an unlocked
 * install. Objects land under media/yyyy/MM/<md5>/<name>, and index files under index/<deviceId>.
 * age and untouched work as a pair: age gives every object a fixed time, and untouched later shows
 * that no run rewrote any of them.
 */
package net.norvezo.photos.core.backup

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import com.tellerel.storage.WriteOptions
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import net.norvezo.photos.AppTestRunner
import net.norvezo.photos.AzaleaApp
import net.norvezo.photos.MainActivity
import net.norvezo.photos.R
import net.norvezo.photos.awaitText
import net.norvezo.photos.connect
import net.norvezo.photos.core.backup.BackupRulesTest.Companion.MARCH_2023
import net.norvezo.photos.core.backup.BackupRulesTest.Companion.box
import net.norvezo.photos.core.storage.BackupPreferences
import net.norvezo.photos.core.storage.CloudStorageService
import net.norvezo.photos.core.storage.StorageProfile
import net.norvezo.photos.core.storage.StorageProvider
import net.norvezo.photos.core.util.ContentHasher.md5Hex
import net.norvezo.photos.installFromPlay
import net.norvezo.photos.openProfile
import net.norvezo.photos.stubs.PhoneProviders
import net.norvezo.photos.workerParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** Jobs 9-12 through the app's container, behind the licence gate as a Play install. */
@RunWith(AppTestRunner::class)
class BackupJobsTest {
    /**
     * Holds the fake media tree and the catalog database for one test; JUnit deletes it
     * afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * An empty compose rule does not launch an activity itself; it works on the activity the test
     * launches with ActivityScenario, which only the failed-uploads test does.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The cast holds only because the runner builds an AzaleaApp; every collaborator is reached
     * through its container.
     */
    private val app = RuntimeEnvironment.getApplication() as AzaleaApp
    /**
     * These are getters, so each access reads app.container again instead of keeping a reference
     * taken when the test class was built.
     */
    private val backup get() = app.container.backup
    private val cloud get() = app.container.cloud
    private val db get() = app.container.database

    /**
     * Each test starts as a Play install with both media read permissions granted and a network
     * connected. refreshAccess comes after the grant so the library sees the new permissions.
     */
    @Before
    fun playInstall() {
        StubServer.start()
        installFromPlay(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        app.container.library.refreshAccess()
        connect(app)
    }

    /** Three tiny photos and a video taken in March 2023 in DCIM/Camera, served as the media store; name -> bytes. */
    private fun seed(stamp: String? = null): Map<String, ByteArray> {
        // The files go under media/DCIM/Camera, so the media store served from media lists them
        // with the relative path DCIM/Camera.
        val camera = File(tmp.root, "media/DCIM/Camera").apply { mkdirs() }
        // clip.mp4 is an ftyp box followed by an mdat holding the bytes 0 to 15, both built with
        // the shared box helper.
        val ftyp = box("ftyp", "isom".toByteArray(), ByteArray(4))
        // The three colours only keep the images' bytes, and so their MD5s, apart from one
        // another.
        val items = listOf("a.jpg" to photo(0xE57373, "jpg"), "b.jpg" to photo(0x81C784, "jpg"), "c.png" to photo(0x64B5F6, "png"))
            .plus("clip.mp4" to ftyp + box("mdat", ByteArray(16) { it.toByte() }))
        val files = items.associate { (name, bytes) ->
            val f = File(camera, name).apply { writeBytes(bytes) }
            // Only a.jpg is stamped. The stamp is written before setLastModified, so writing it
            // cannot move the file's date out of March 2023.
            if (stamp != null && name == "a.jpg") OriginalContentStamp.writeToJpeg(f, stamp)
            f.setLastModified(MARCH_2023)
            // The map holds the bytes read back after stamping. For a stamped a.jpg they include
            // the stamp and differ from the generated image.
            name to f.readBytes()
        }
        // The media store is served only after every file has been written and dated.
        PhoneProviders.mediaStore(File(tmp.root, "media"))
        return files
    }

    /**
     * Encodes a 4x4 image of one colour in the given ImageIO format and returns the encoded bytes.
     */
    private fun photo(rgb: Int, format: String) = ByteArrayOutputStream().also {
        val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 4, 4, IntArray(16) { rgb }, 0, 4) }
        ImageIO.write(image, format, it)
    }.toByteArray()

    /** Makes [profile] (by default a new s3 target, written by presigned PUTs) active; a run starts if backup is on. */
    private fun activate(
        prefs: BackupPreferences = BackupPreferences(),
        profile: StorageProfile = StorageProfile(provider = StorageProvider.S3, bucket = "b-${UUID.randomUUID()}", endpoint = "store.example"),
    ): StorageProfile {
        // Preferences are saved before the profile is activated, so any run that activation starts
        // already sees them. Passing autoBackupEnabled = false lets a test set up the target
        // before a run.
        cloud.savePreferences(prefs)
        // Guest profiles are activated without keys; every other profile gets the fixed pair AK
        // and SK.
        if (!profile.guest) {
            cloud.saveAccessKey(profile.id, "AK", guest = false)
            cloud.saveSecretKey(profile.id, "SK", guest = false)
        }
        cloud.upsertProfile(profile, activate = true)
        return profile
    }

    /** The profile's folder under the engine stand-in's root. */
    private fun folder(p: StorageProfile) = File(System.getenv("STORAGE_ENGINE_ROOT"), "${p.provider.engineId}/${p.endpoint}/${p.bucket}")

    /**
     * Sets every file under dir to OLD, so a later untouched check can tell whether anything was
     * written since.
     */
    private fun age(dir: File) = dir.walk().filter { it.isFile }.forEach { it.setLastModified(OLD) }

    /**
     * True only if dir holds at least one file and every file still has the OLD time. An empty or
     * missing folder gives false, so the check cannot pass by finding nothing.
     */
    private fun untouched(dir: File) = dir.walk().filter { it.isFile }.toList().let { it.isNotEmpty() && it.all { f -> f.lastModified() == OLD } }

    /**
     * Reads, from the active engine, the manifest that the index sync wrote for deviceId, and
     * decodes it.
     */
    private suspend fun manifest(deviceId: String) =
        Json.decodeFromString<IndexSyncer.Manifest>(cloud.sharedEngine().read("index/$deviceId/manifest.json", null).decodeToString())

    /**
     * Suspends until the snapshot flow holds a value that matches, and returns that snapshot.
     * withTimeout fails the test after 30 seconds.
     */
    private suspend fun await(condition: (BackupProgressSnapshot) -> Boolean) =
        withTimeout(30_000) { backup.snapshot.first(condition) }

    @Test
    fun backUpUploadsEachItemMarksItDoneAndSyncsTheIndex(): Unit = runBlocking {
        val files = seed()
        activate()
        backup.runNow()

        // runNow returns only after the run, so the snapshot is read directly here without await.
        val snapshot = backup.snapshot.value
        assertEquals(BackupPhase.Completed, snapshot.phase)
        assertEquals(BackupCounts(assetsDone = 4, resourcesDone = 4), snapshot.counts)
        // The snapshot's counts must equal what the database reports.
        assertEquals(snapshot.counts, db.counts())
        assertEquals(files.values.map { md5Hex(it) }.toSet(), db.exportLocalContentMd5s().toSet())
        val engine = cloud.sharedEngine()
        for ((name, bytes) in files) {
            // Each key is built from the file's date, the MD5 of its exact bytes and its name. For
            // example, a.jpg dated MARCH_2023 is stored at media/2023/03/<md5 of a.jpg>/a.jpg.
            val key = "media/2023/03/${md5Hex(bytes)}/$name"
            assertArrayEquals(key, bytes, engine.read(key, null))
            // Every object carries its content MD5 in the x-storage-md5 user metadata.
            assertEquals(md5Hex(bytes), engine.stat(key).userMetadata["x-storage-md5"])
        }

        val manifest = manifest(db.deviceId)
        // The manifest names this device and counts 4 assets and 4 done resources.
        assertEquals(listOf(db.deviceId, 4, 4), listOf(manifest.deviceId, manifest.assetCount, manifest.resourceDoneCount))
        // sqliteMd5 must be the MD5 of the index database as it was uploaded.
        assertEquals(md5Hex(engine.read("index/${db.deviceId}/index.sqlite", null)), manifest.sqliteMd5)
        // The shared gallery.meta.json at the root of index/ must list this device.
        assertTrue(engine.read("index/gallery.meta.json", null).decodeToString().contains("\"deviceId\":\"${db.deviceId}\""))

        // The foreground service was started and its notification shows the finished progress.
        assertEquals(BackupForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // The notification posted under id 42 must show a progress of 4 out of a maximum of 4.
        val extras = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(42).extras
        assertEquals(4 to 4, extras.getInt(Notification.EXTRA_PROGRESS) to extras.getInt(Notification.EXTRA_PROGRESS_MAX))
    }

    @Test
    fun theWorkerAndANewPhotoEachStartAPass(): Unit = runBlocking {
        seed()
        // Auto-backup is off at activation, so no run starts; it is then turned on without
        // starting one. The count of 0 confirms that nothing has been scanned yet.
        activate(prefs = BackupPreferences(autoBackupEnabled = false))
        cloud.savePreferences(BackupPreferences())
        assertEquals(0, db.counts().totalResources)

        // doWork is called directly on the test thread. A success result with 4 done resources
        // shows that one worker pass backs up the whole seed.
        assertEquals(ListenableWorker.Result.success(), BackupWorker(app, workerParams()).doWork())
        assertEquals(BackupPhase.Completed to 4, backup.snapshot.value.let { it.phase to it.counts.resourcesDone })

        // A photo saved by the camera while the app runs: the media store's change reaches the observer.
        val resolver = app.contentResolver
        // RELATIVE_PATH puts the new photo in the same DCIM/Camera/ folder as the seed.
        val uri = resolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "new.jpg"); put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/") },
        )!!
        val bytes = photo(0xFFF176, "jpg")
        resolver.openOutputStream(uri)!!.use { it.write(bytes) }
        // The empty update and idling the main looper let the change notification reach the
        // observer. await then waits for the fifth done resource.
        resolver.update(uri, ContentValues(), null, null)
        shadowOf(Looper.getMainLooper()).idle()
        await { it.phase == BackupPhase.Completed && it.counts.resourcesDone == 5 }
        assertTrue(md5Hex(bytes) in db.exportLocalContentMd5s())
    }

    @Test
    fun contentAlreadyOnTheTargetIsNotUploadedAgain(): Unit = runBlocking {
        // a.jpg was restored from another library: it carries the MD5 of its original, which the
        // target's catalog lists under another key.
        val original = md5Hex("the original".toByteArray())
        val files = seed(stamp = original)
        // Auto-backup stays off until the catalog and the stale object are in place, so no run
        // starts before then.
        val profile = activate(prefs = BackupPreferences(autoBackupEnabled = false))
        val engine = cloud.sharedEngine()
        // The catalog stores the MD5 in upper case while the stamp is in lower case, so the match
        // must ignore case. The listed key, under 2020/01, is not where a.jpg would be uploaded.
        val catalog = File(tmp.root, "catalog.sqlite")
        SQLiteDatabase.openOrCreateDatabase(catalog, null).use {
            it.execSQL("CREATE TABLE uploaded_objects (content_md5 TEXT, object_key TEXT, etag TEXT, byte_size INTEGER)")
            it.execSQL("INSERT INTO uploaded_objects VALUES (?, ?, 'e1', 9)", arrayOf(original.uppercase(), "media/2020/01/$original/IMG_1.JPG"))
        }
        // The catalog is placed at index/catalog.sqlite on the target.
        engine.uploadFile("index/catalog.sqlite", catalog.path, WriteOptions(null, null, null), null, null)
        // b.jpg's key already holds other bytes, with a wrong x-storage-md5: it is uploaded over them.
        val stale = "media/2023/03/${md5Hex(files.getValue("b.jpg"))}/b.jpg"
        // The stale object's metadata claims the MD5 original, which does not match the bytes that
        // b.jpg should have.
        engine.write(stale, "stale".toByteArray(), WriteOptions(null, null, null, userMetadata = mapOf("x-storage-md5" to original)), null, null)

        cloud.savePreferences(BackupPreferences())
        backup.runNow()
        assertEquals(4, db.counts().resourcesDone)
        // a.jpg is not uploaded, because its stamped MD5 is in the catalog. The local record then
        // holds the stamped MD5, not the MD5 of the file's bytes.
        assertFalse(engine.exists("media/2023/03/${md5Hex(files.getValue("a.jpg"))}/a.jpg"))
        assertTrue(original in db.exportLocalContentMd5s())
        // The stale object now holds b.jpg's real bytes, so an object whose metadata does not
        // match the content is uploaded over.
        assertArrayEquals(files.getValue("b.jpg"), engine.read(stale, null))

        // A second run uploads nothing.
        age(File(folder(profile), "media"))
        backup.runNow()
        assertEquals(BackupPhase.Completed to 4, backup.snapshot.value.let { it.phase to it.counts.resourcesDone })
        assertTrue(untouched(File(folder(profile), "media")))
    }

    @Test
    fun pauseStopsTheRunAndStartResumesIt(): Unit = runBlocking {
        seed()
        val profile = activate(prefs = BackupPreferences(autoBackupEnabled = false))
        // The auto-backup switch: on saves and starts, off saves and pauses.
        cloud.savePreferences(BackupPreferences())
        // start and pause come back to back. pause must stop the foreground service at once.
        backup.start("toggle-on")
        cloud.savePreferences(BackupPreferences(autoBackupEnabled = false))
        backup.pause()
        assertEquals(BackupForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // The run still scans, then stops before the first upload.
        val paused = await { it.counts.totalResources == 4 && it.phase != BackupPhase.Scanning }
        assertEquals(BackupPhase.Paused, paused.phase)
        assertEquals(4, db.counts().resourcesPending)
        // No media folder on the target means no upload took place.
        assertFalse(File(folder(profile), "media").exists())
        assertEquals(app.getString(R.string.closed), backup.statusSummary)
        // The paused run may still be in its finally block, and a start during it is dropped: with
        // auto-backup off this starts nothing and joins that run.
        backup.runNow()

        // With auto-backup back on, runNow finishes all four items.
        cloud.savePreferences(BackupPreferences())
        backup.runNow()
        assertEquals(BackupPhase.Completed to 4, backup.snapshot.value.let { it.phase to it.counts.resourcesDone })
    }

    @Test
    fun cellularWaitsUntilAllowedAndPreferencesSurviveARestart(): Unit = runBlocking {
        seed()
        // A cellular-only network. Default preferences do not allow cellular, so the run stops in
        // WaitingNetwork("network") with nothing uploaded.
        connect(app, NetworkCapabilities.TRANSPORT_CELLULAR)
        val profile = activate()
        backup.runNow()
        assertEquals(BackupPhase.WaitingNetwork("network"), backup.snapshot.value.phase)
        assertEquals(0, db.counts().resourcesDone)

        val prefs = BackupPreferences(allowCellular = true, liveActivityEnabled = true)
        cloud.savePreferences(prefs)
        // A new CloudStorageService built on the same app and secure store plays the part of a
        // restart; it must read back the saved preferences and the active profile.
        val restarted = CloudStorageService(app, app.container.secure)
        assertEquals(prefs, restarted.preferences.value)
        assertEquals(profile.id to true, restarted.activeProfile?.id to restarted.settings.value.allowCellular)
        // The container's own service, which already holds allowCellular = true, now completes the
        // run on cellular.
        backup.runNow()
        assertEquals(BackupPhase.Completed to 4, backup.snapshot.value.let { it.phase to it.counts.resourcesDone })
    }

    @Test
    fun failedUploadsAreListedAndRetriedFromTheBackupPage() {
        seed()
        // A guest Samba share (engine uploads), where a file in place of the media folder makes every upload fail.
        val profile = StorageProfile(provider = StorageProvider.Samba, bucket = "s-${UUID.randomUUID()}", endpoint = "nas.example", guest = true)
        // The empty file sits where the media folder would be; mkdirs on its parent creates the
        // profile's folder first.
        val blocker = File(folder(profile), "media").apply { parentFile!!.mkdirs(); writeText("") }
        // A photo still being written stays in the waiting list.
        app.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "pending.jpg"); put(MediaStore.MediaColumns.IS_PENDING, 1) },
        )
        // The activity is launched before activation so the compose rule has a screen to work on.
        ActivityScenario.launch(MainActivity::class.java)
        // A guest profile, so activate stores no keys for it.
        activate(profile = profile)
        runBlocking { backup.runNow() }
        // Each of the four seeded items failed after exactly one attempt and has some error text.
        val failed = db.failedResources()
        assertEquals(4, failed.size)
        assertTrue(failed.all { it.attempts == 1 && !it.lastError.isNullOrBlank() })
        // The four seeded items all failed. The IS_PENDING photo is the single item counted both
        // as pending and in resourcesWaitingICloud.
        assertEquals(listOf(4, 1, 1), backup.snapshot.value.counts.run { listOf(resourcesFailed, resourcesPending, resourcesWaitingICloud) })

        // The backup page is reached from the profile page through its auto_backup entry.
        compose.openProfile(app)
        compose.onNodeWithText(app.getString(R.string.auto_backup)).performScrollTo().performClick()
        compose.awaitText(app.getString(R.string.failed_list))
        // Each failed row shows its file name together with its error text.
        for (row in failed) compose.onNodeWithText(row.originalFilename!!).assertTextContains(row.lastError!!)
        compose.onNodeWithText(app.getString(R.string.waiting_file_list)).assertExists()
        compose.onNodeWithText("pending.jpg").assertExists()

        // Once the cause is gone, the row's 重试 retries only that item, then 重试失败项 the rest.
        blocker.delete()
        // The first retry button must belong to failed[0], so the page must list the failed rows
        // in the order that failedResources returns them.
        compose.onAllNodesWithText(app.getString(R.string.retry))[0].performScrollTo().performClick()
        runBlocking { backup.runNow() }
        assertEquals(BackupResourceState.Done, db.resource(failed[0].itemId)!!.state)
        // Only the retried row succeeds; the other 3 stay failed until they are retried.
        assertEquals(3, db.counts().resourcesFailed)

        compose.onNodeWithText(app.getString(R.string.retry_failed)).performScrollTo().performClick()
        runBlocking { backup.runNow() }
        // All 4 are done, none failed, and the pending photo still waits.
        assertEquals(listOf(4, 0, 1), db.counts().run { listOf(resourcesDone, resourcesFailed, resourcesWaitingICloud) })
        compose.waitForIdle()
        // The failed list disappears once no item has failed.
        compose.onNodeWithText(app.getString(R.string.failed_list)).assertDoesNotExist()
    }

    /** The seeded library backed up to one target, copied to a second one as another device's backup, which is made active. */
    private suspend fun anotherDevicesTarget(): Pair<StorageProfile, String> {
        // First, the seed is backed up to one target under this device's id.
        seed()
        val first = activate()
        backup.runNow()
        val own = db.deviceId
        // other is a new device id for the copy.
        val other = UUID.randomUUID().toString()
        val second = first.copy(id = UUID.randomUUID().toString(), bucket = "b-${UUID.randomUUID()}")
        // The whole target folder is copied, then index/<own> is renamed to index/<other> and the
        // manifest's ids are rewritten. The second target then holds the same media objects as
        // another device's backup.
        folder(first).copyRecursively(folder(second))
        val index = File(folder(second), "index")
        File(index, own).renameTo(File(index, other))
        File(index, "$other/manifest.json").apply { writeText(readText().replace(own, other)) }
        // The copied media objects are aged, so callers can check that nothing rewrites them.
        age(File(folder(second), "media"))
        // Default preferences keep auto-backup on, so activating the second target starts a run.
        // That run stops at AwaitingIndexChoice because it finds the other device's index.
        activate(profile = second)
        await { it.phase == BackupPhase.AwaitingIndexChoice }
        // The run may still be in its finally block, and a start during it is dropped: join it.
        backup.runNow()
        // Returns the active second profile and the id the copied index now carries.
        return second to other
    }

    @Test
    fun adoptingAnotherDevicesIndexImportsItsStateAndSyncNowWritesIt(): Unit = runBlocking {
        val (profile, other) = anotherDevicesTarget()
        // Exactly one candidate is offered: the renamed index, with 4 done resources.
        val candidate = backup.pendingIndexCandidates.value.single()
        assertEquals(other to 4, candidate.deviceId to candidate.resourceDoneCount)
        // Before adoption, nothing on this device is marked done against the new target.
        assertEquals(0, db.counts().resourcesDone)

        // Adopting takes over the other device's id and its 4 done resources without rewriting any
        // media object.
        backup.adoptIndex(candidate)
        await { it.phase == BackupPhase.Completed }
        assertEquals(other to 4, db.deviceId to db.counts().resourcesDone)
        assertTrue(backup.pendingIndexCandidates.value.isEmpty())
        assertTrue(untouched(File(folder(profile), "media")))

        // With the manifest deleted, syncIndexNow must write it again and end Idle with no error.
        cloud.sharedEngine().delete("index/$other/manifest.json")
        backup.syncIndexNow()
        assertEquals(BackupPhase.Idle to null, backup.snapshot.value.let { it.phase to it.lastError })
        assertEquals(other to 4, manifest(other).let { it.deviceId to it.resourceDoneCount })
    }

    @Test
    fun startingFreshKeepsThisDeviceAndReusesTheObjectsThere(): Unit = runBlocking {
        val (profile, _) = anotherDevicesTarget()
        val own = db.deviceId
        // Declining keeps this device's id. The run finds the objects already at their keys,
        // completes 4 without rewriting them, and writes its own manifest.
        backup.declineIndexAdoption()
        backup.runNow()
        assertEquals(BackupPhase.Completed to 4, backup.snapshot.value.let { it.phase to it.counts.resourcesDone })
        assertTrue(backup.pendingIndexCandidates.value.isEmpty())
        assertTrue(untouched(File(folder(profile), "media")))
        assertEquals(own to 4, manifest(own).let { it.deviceId to it.resourceDoneCount })
    }

    private companion object {
        /**
         * A fixed modification time in milliseconds that age writes and untouched compares
         * against; any file written later gets a different time.
         */
        const val OLD = 1_000_000_000_000L
    }
}
