/*
 * Checks CloudStorageSettings rules without any screen. validate returns the message for a missing
 * or bad field of each provider, or null. targetFingerprint changes with target fields and ignores
 * preferences. An engine request refuses a target without a bucket, share or host. Most tests run
 * on a plain Application, which only needs resource strings; the engine test switches to AzaleaApp
 * to get the container.
 */
package net.norvezo.photos.core.storage

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.tellerel.storage.StorageException
import java.io.File
import kotlinx.coroutines.runBlocking
import net.norvezo.photos.AppTestRunner
import net.norvezo.photos.AzaleaApp
import net.norvezo.photos.R
import net.norvezo.photos.core.util.ContentHasher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class StorageRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Compares the resolved string, or null when expected is null, with what validate returns. The
     * settings' toString is the failure message.
     */
    private fun refusal(s: CloudStorageSettings, expected: Int?) =
        assertEquals(s.toString(), expected?.let { app.getString(it) }, s.validate(app))

    @Test
    fun validateRefusesEachProvidersIncompleteTarget() {
        // Padding around the bucket passes here, so validate looks past surrounding spaces.
        val cos = CloudStorageSettings(StorageProvider.Cos, bucket = " photos-12345 ", endpoint = "cos.example")
        refusal(cos, null)
        refusal(cos.copy(bucket = "  "), R.string.bucket_required)
        refusal(cos.copy(endpoint = " "), R.string.cos_endpoint_required)
        // This name is one digit shorter than the passing bucket, and it is refused with
        // cos_bucket_appid.
        refusal(cos.copy(bucket = "photos-1234"), R.string.cos_bucket_appid)

        // Oss keeps the cos endpoint and accepts a bucket without the digit suffix.
        val oss = cos.copy(provider = StorageProvider.Oss, bucket = "photos")
        refusal(oss, null)
        refusal(oss.copy(bucket = ""), R.string.bucket_required)
        refusal(oss.copy(endpoint = ""), R.string.oss_endpoint_required)

        // No endpoint is set, and S3 still passes with only a bucket.
        val s3 = CloudStorageSettings(StorageProvider.S3, bucket = "photos")
        refusal(s3, null)
        refusal(s3.copy(bucket = " "), R.string.bucket_required)

        val samba = CloudStorageSettings(StorageProvider.Samba, bucket = "share", endpoint = "nas.local")
        refusal(samba, null)
        // A padded port is accepted, like the padded bucket.
        refusal(samba.copy(port = " 445 "), null)
        refusal(samba.copy(bucket = ""), R.string.samba_share_required)
        refusal(samba.copy(endpoint = " "), R.string.samba_host_required)
        // A non-numeric port and 65536, one past the largest port, are both refused.
        for (port in listOf("abc", "65536")) refusal(samba.copy(port = port), R.string.samba_port_invalid)

        val usb = CloudStorageSettings(StorageProvider.Usb, volumeUri = "content://usb/tree/root")
        refusal(usb, null)
        refusal(usb.copy(volumeUri = " "), R.string.usb_folder_required)
    }

    @Test
    fun targetFingerprintFollowsTheTargetOnly() {
        // Positional arguments are provider, bucket, endpoint, region and root, in the order the
        // expected fingerprint joins them with "|".
        val cos = CloudStorageSettings(StorageProvider.Cos, "photos-12345", "cos.example", "ap-x", "lib")
        // Stored in the index database (active_target): the format must stay stable.
        assertEquals("cos|photos-12345|cos.example|ap-x|lib", cos.targetFingerprint)
        assertEquals(cos.targetFingerprint, cos.copy(bucket = " photos-12345 ").targetFingerprint)
        val prefs = cos.copy(autoBackupEnabled = false, allowCellular = true, backgroundBackupRequiresPower = false, liveActivityEnabled = true)
        // Flipping every preference flag leaves the fingerprint unchanged.
        assertEquals(cos.targetFingerprint, prefs.targetFingerprint)
        val targets = listOf(
            cos, cos.copy(provider = StorageProvider.Oss), cos.copy(bucket = "b-12345"), cos.copy(endpoint = "e"),
            cos.copy(region = "r"), cos.copy(root = "other"),
        )
        // Six settings give six distinct fingerprints: changing any one target field yields a new
        // one.
        assertEquals(targets.size, targets.map { it.targetFingerprint }.toSet().size)

        val samba = CloudStorageSettings(StorageProvider.Samba, "share", "nas.local")
        // For Samba, domain, port and guest also count as part of the target.
        val sambas = listOf(samba, samba.copy(domain = "WG"), samba.copy(port = "4450"), samba.copy(guest = true))
        assertEquals(sambas.size, sambas.map { it.targetFingerprint }.toSet().size)

        val uri = "content://usb/tree/primary%3A"
        val usb = CloudStorageSettings(StorageProvider.Usb, root = "azalea/x", volumeUri = uri)
        // The USB fingerprint puts the MD5 hex of the tree Uri in place of the Uri, followed by
        // root.
        assertEquals("usb|${ContentHasher.md5Hex(uri.toByteArray())}|azalea/x", usb.targetFingerprint)
        assertNotEquals(usb.targetFingerprint, usb.copy(volumeUri = "$uri/other").targetFingerprint)
        // With no volume and an empty root, both parts are empty.
        assertEquals("usb||", usb.copy(volumeUri = null, root = "").targetFingerprint)
    }

    /** A side-loaded install without a licence or a target: the engine refuses what it cannot reach. */
    @Test
    @Config(application = AzaleaApp::class)
    fun anEngineNeedsABucketOrAShareAndHost(): Unit = runBlocking {
        val container = ApplicationProvider.getApplicationContext<AzaleaApp>().container
        // syncIndexNow reports the engine's refusal as lastError on the snapshot; it does not
        // throw here.
        container.backup.syncIndexNow()
        assertEquals(app.getString(R.string.storage_invalid_config, "cos needs a bucket"), container.backup.snapshot.value.lastError)
        // No index was written under the engine root for this device id, so the refused engine
        // stored nothing.
        assertFalse(File(System.getenv("STORAGE_ENGINE_ROOT"), "cos/_/_/index/${container.database.deviceId}").exists())

        for ((profile, refusal) in listOf(
            StorageProfile(provider = StorageProvider.Samba, endpoint = "nas.example") to "samba needs a share",
            StorageProfile(provider = StorageProvider.Samba, bucket = "share") to "samba needs a host",
        )) {
            container.cloud.upsertProfile(profile, activate = true)
            // The cast fails the test if sharedEngine throws anything else, or nothing.
            val error = runCatching { container.cloud.sharedEngine() }.exceptionOrNull() as StorageException.InvalidConfig
            // v1 holds the engine's refusal text.
            assertEquals(refusal, error.v1)
        }
    }

    @Test
    fun engineIdsMapBackToTheirProvider() {
        for (p in StorageProvider.entries) assertEquals(p, StorageProvider.fromEngineId(p.engineId))
        // An id with no matching provider falls back to Cos.
        assertEquals(StorageProvider.Cos, StorageProvider.fromEngineId("ftp"))
    }
}
