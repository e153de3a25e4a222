/*
 * Covers backup targets and USB libraries on a Play install, partly through the UI and partly
 * through the container's services. The first test fills the S3 form in MainActivity and checks
 * its refusal and connection test. It then builds a new CloudStorageService over a new SecureStore
 * to prove that the profile, the active id and both keys were persisted. The other tests call the
 * services directly. Activating a profile fires onTargetChanged with the new fingerprint, and the
 * coordinator's next run records it. A USB tree gets libraries that are created, chosen and
 * filled. Background results post to the main looper, so await keeps idling it until a condition
 * holds or 30 s pass.
 */
package net.norvezo.photos.core.storage

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyNotDefined
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import net.norvezo.photos.AppTestRunner
import net.norvezo.photos.AzaleaApp
import net.norvezo.photos.MainActivity
import net.norvezo.photos.R
import net.norvezo.photos.connect
import net.norvezo.photos.core.backup.BackupPhase
import net.norvezo.photos.core.usb.UsbLibrary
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

/** Jobs 8 and 13: storage targets and USB libraries, behind the licence gate as a Play install. */
@RunWith(AppTestRunner::class)
class StorageJobsTest {
    private val app = ApplicationProvider.getApplicationContext<AzaleaApp>()
    /**
     * These are getters, so each access reads the container's current services.
     */
    private val cloud get() = app.container.cloud
    private val backup get() = app.container.backup

    @get:Rule
    val tmp = TemporaryFolder()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun playInstall() = installFromPlay(app)

    @Test
    fun targetIsAddedRefusedTestedAndKeptAcrossARestart() {
        // The folder is new and empty; this test needs only the screens, not any media.
        PhoneProviders.mediaStore(tmp.newFolder("media"))
        // Both media permissions are granted before the activity launches.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // A random suffix gives each run a bucket name that no earlier run used.
        val bucket = "jobs-${UUID.randomUUID()}"
        ActivityScenario.launch(MainActivity::class.java).use {
            // The profile button is the top bar's only control without a label.
            compose.onAllNodes(hasClickAction() and keyNotDefined(SemanticsProperties.ContentDescription) and keyNotDefined(SemanticsProperties.Text))
                .onFirst().performClick()
            compose.onNodeWithText(text(R.string.backup_storage_config)).performClick()
            compose.onNodeWithContentDescription(text(R.string.add_storage)).performClick()
            compose.onNodeWithText(text(R.string.provider_s3)).performClick()
            // The first tap comes with the bucket still blank, so the form must answer with
            // bucket_required.
            testConnection()
            compose.onNodeWithText(text(R.string.bucket_required)).assertExists()

            field(R.string.bucket, bucket)
            field(R.string.access_key, "AK-1")
            field(R.string.secret_key, "SK-1")
            testConnection()
            // Polls for up to 20 s until connection_ok appears on screen.
            compose.waitUntil(20_000) { shows(R.string.connection_ok) }
            // Back right after an edit still stores it.
            field(R.string.name, "NAS")
            compose.onNodeWithContentDescription(text(R.string.back)).performClick()
            // Back leads to the list, where the new profile must show as the active target.
            compose.onNodeWithContentDescription(text(R.string.storage_active)).assertExists()
            // A tap on the row opens the profile in the form again.
            compose.onNodeWithText("NAS").performClick()
            compose.onNode(hasSetTextAction() and hasText(bucket)).assertExists()
        }

        // The new service and new SecureStore can only see what was persisted, not what the
        // running container holds in memory.
        val restarted = CloudStorageService(app, SecureStore(app))
        // single() also fails if the form saved more than one profile.
        val profile = restarted.profiles.value.single()
        assertEquals(
            listOf(StorageProvider.S3, "NAS", bucket, profile.id, "AK-1", "SK-1"),
            listOf(
                profile.provider, profile.name, profile.bucket, restarted.activeProfileId.value,
                restarted.storedAccessKey(profile.id), SecureStore(app).read(SecureStore.Account.SecretKey(profile.id)),
            ),
        )
        // settings follows the active profile, so it carries the same bucket.
        assertEquals(bucket, restarted.settings.value.bucket)
    }

    @Test
    fun activatingAnotherProfileMovesTheNextBackupToIt() {
        PhoneProviders.mediaStore(tmp.newFolder("media"))
        connect(app)
        // Random buckets give a and b different fingerprints, which keeps the two entries in fired
        // distinct.
        val a = StorageProfile(provider = StorageProvider.S3, bucket = "a-${UUID.randomUUID()}")
        val b = StorageProfile(provider = StorageProvider.Oss, bucket = "b-${UUID.randomUUID()}", endpoint = "oss.example")
        val fired = mutableListOf<String>()
        // Collects each fingerprint passed to onTargetChanged, in order.
        cloud.onTargetChanged { fired += it }

        cloud.upsertProfile(a, activate = true)
        val first = cloud.settings.value.targetFingerprint
        // Neither a profile that is not active nor a preference moves the target.
        cloud.upsertProfile(b, activate = false)
        cloud.savePreferences(cloud.preferences.value.copy(liveActivityEnabled = true))
        cloud.upsertProfile(b, activate = true)
        val second = cloud.settings.value.targetFingerprint
        // There are exactly two events, from activating a and then b. The inactive upsert and the
        // preference save add none.
        assertEquals(listOf(first, second), fired)
        // settings combines the active profile's target with the saved preferences, which is why
        // the expected value carries liveActivityEnabled = true.
        assertEquals(b.toSettings().copy(liveActivityEnabled = true), cloud.settings.value)
        // sharedEngine suspends, so it runs in runBlocking, and the engine it returns now reports
        // the oss provider.
        assertEquals("oss", runBlocking { cloud.sharedEngine() }.provider())

        // The coordinator's run after the change verifies the new target and records it as its own.
        await("run on the new target") {
            // The condition needs both: the fingerprint stored under active_target must match the
            // new target, and the run must have reached Completed.
            app.container.database.meta("active_target") == second && backup.snapshot.value.phase == BackupPhase.Completed
        }
    }

    @Test
    fun usbLibrariesAreCreatedChosenAndFilledThroughTheFileBridge() {
        // The file holds 300 bytes with values 0..299 cut to a byte each. completedInto looks for
        // this name at this length.
        File(tmp.newFolder("media", "DCIM", "Camera"), "p1.jpg").writeBytes(ByteArray(300) { it.toByte() })
        // The media store gets the whole media folder, so p1.jpg under DCIM/Camera is in the
        // library.
        PhoneProviders.mediaStore(File(tmp.root, "media"))
        val drive = tmp.newFolder("usb")
        // usbDrive exposes the folder as a document tree. Its Uri is the one persisted here and
        // later stored as volumeUri.
        val tree = PhoneProviders.usbDrive(drive)
        cloud.persistableTreeUri(tree)
        cloud.rememberVolume(tree, "USB")
        // The persisted permission must include write access, since backups write into the drive.
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission })

        // No library on the drive: the run creates the default one, chooses it and backs up into it.
        cloud.upsertProfile(StorageProfile(provider = StorageProvider.Usb, volumeUri = tree.toString()), activate = true)
        // root starts empty and is set only once the run picks a library, so the check needs it to
        // be non-empty before it looks for the photo.
        await("default library filled") { cloud.settings.value.root.isNotEmpty() && completedInto(drive, cloud.settings.value.root) }
        val first = library(drive, cloud.settings.value.root)
        // The library created on an empty drive takes its name from default_library.
        assertEquals(text(R.string.default_library), first.name)

        backup.createLibrary("旅行")
        // Reading root from settings right after createLibrary shows that creating a library also
        // makes it the chosen one.
        val second = library(drive, cloud.settings.value.root)
        assertEquals("旅行", second.name)
        await("second library filled") { completedInto(drive, second.root) }
        // discover reads the drive back. The lists are compared as sets, so their order does not
        // matter.
        assertEquals(setOf(first, second), UsbLibrary.discover(app, tree).toSet())

        // With two libraries and none chosen, the run waits for the user.
        cloud.upsertProfile(cloud.activeProfile!!.copy(root = ""), activate = true)
        await("library choice") { backup.snapshot.value.phase == BackupPhase.AwaitingLibraryChoice }
        assertEquals(setOf(first, second), backup.pendingLibraries.value.toSet())
        backup.chooseLibrary(first)
        await("back on the first library") { cloud.settings.value.root == first.root && backup.snapshot.value.phase == BackupPhase.Completed }
        // Choosing a library empties the pending list.
        assertEquals(emptyList<UsbLibrary>(), backup.pendingLibraries.value)
    }

    private fun text(id: Int) = app.getString(id)

    // The button sits below the fields, past the bottom of Robolectric's small screen.
    private fun testConnection() = compose.onNodeWithText(text(R.string.test_connection)).performScrollTo().performClick()

    private fun shows(id: Int) = compose.onAllNodes(hasText(text(id))).fetchSemanticsNodes().isNotEmpty()

    private fun field(label: Int, value: String) = compose.onNode(hasSetTextAction() and hasText(text(label))).performTextInput(value)

    /**
     * Parses the metadata file kept at the library's root on the drive.
     */
    private fun library(drive: File, root: String): UsbLibrary =
        Json.decodeFromString(UsbLibrary.serializer(), File(drive, "$root/${UsbLibrary.META_FILE}").readText())

    /** The run has ended Completed and the photo lies in the library's folder on the drive. */
    private fun completedInto(drive: File, root: String) = backup.snapshot.value.phase == BackupPhase.Completed &&
        File(drive, "$root/media").walk().any { it.name == "p1.jpg" && it.length() == 300L }

    /** Runs the main looper, where the coordinator reacts to target changes, until [done] holds. */
    private fun await(what: String, done: () -> Boolean) {
        // The deadline is wall-clock time. A timeout reports the last backup snapshot to show
        // where the run stopped.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${backup.snapshot.value}" }
            // The sleep gives worker threads time to post, and idle then runs what they posted on
            // the main looper.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
