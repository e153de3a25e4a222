/*
 * Checks the licence gate through the app's container. With no installer reported, the channel
 * resolves to Other, every licence call fails with LicenseException, and backup stops on the
 * licence requirement. A planted token in SecureStore changes none of that, and a heartbeat run
 * with that token still reports success. Setting the Play installer on the package manager shadow
 * lifts the gate, and any other installer brings it back. DistributionChannel caches what it
 * resolved, so the cache is cleared before each test and after each installer change.
 */
package net.norvezo.photos.core.license

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import kotlinx.coroutines.runBlocking
import net.norvezo.photos.AppTestRunner
import net.norvezo.photos.AzaleaApp
import net.norvezo.photos.R
import net.norvezo.photos.core.backup.BackupPhase
import net.norvezo.photos.core.storage.SecureStore
import net.norvezo.photos.workerParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The licence gate; Robolectric reports no installer, which is the side-load channel. */
@RunWith(AppTestRunner::class)
class LicenseTest {
    private val app = ApplicationProvider.getApplicationContext<AzaleaApp>()
    /**
     * This is a getter, so each read goes through app.container again rather than holding one
     * instance.
     */
    private val license get() = app.container.license

    @Before
    fun sideLoad() = DistributionChannel.clearCacheForTests()

    @Test
    fun sideLoadRefusesEveryLicence(): Unit = runBlocking {
        assertTrue(license.requiresLicense)
        for (result in listOf(license.requestOtp("a@mail.example"), license.activate("a@mail.example", "123456"))) {
            // The thrown exception is the assert message, so a failure shows what came back
            // instead.
            assertTrue("${result.exceptionOrNull()}", result.exceptionOrNull() is LicenseException)
        }
        assertFalse(license.isLicensed)
        assertEquals(LicenseUiStatus.Unlicensed, license.status.value)
        assertEquals("https://app.example/zh/apps/azalea-photos", license.purchaseUrl())

        // A planted token is never trusted, and refreshing it is refused.
        app.container.secure.save(SecureStore.Account.LicenseToken, "planted")
        // A new LicenseService is built over the same store after the token is saved, so the
        // asserts below cover what it reads at construction.
        val planted = LicenseService(app, app.container.secure)
        assertEquals(LicenseUiStatus.Unlicensed, planted.status.value)
        assertFalse(planted.isLicensed)
        assertTrue(planted.refresh().exceptionOrNull() is LicenseException)
    }

    @Test
    fun heartbeatRunsAndBackupReportsTheRequirement(): Unit = runBlocking {
        app.container.secure.save(SecureStore.Account.LicenseToken, "planted")
        // The refused refresh is no failure of the worker: the next period checks again.
        assertEquals(ListenableWorker.Result.success(), LicenseHeartbeatWorker(app, workerParams()).doWork())

        app.container.backup.start("test")
        val required = app.getString(R.string.license_required_backup)
        val snapshot = app.container.backup.snapshot.value
        // The pair checks phase and lastError in one assert, and both must carry the
        // licence-required string.
        assertEquals(BackupPhase.Failed(required) to required, snapshot.phase to snapshot.lastError)
    }

    @Test
    fun onlyThePlayInstallerSkipsTheGate() {
        val pm = shadowOf(app.packageManager)
        assertEquals(DistributionChannel.Other, DistributionChannel.resolve(app))
        pm.setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        // Without clearing, resolve would return the Other it cached a few lines above.
        DistributionChannel.clearCacheForTests()
        assertEquals(DistributionChannel.Play, DistributionChannel.resolve(app))
        assertFalse(license.requiresLicense)
        assertTrue(license.isLicensed)
        app.container.backup.start("test")
        assertNull(app.container.backup.snapshot.value.lastError)

        pm.setInstallSourceInfo(app.packageName, "com.example.store", "com.example.store")
        DistributionChannel.clearCacheForTests()
        assertEquals(DistributionChannel.Other, DistributionChannel.resolve(app))
        assertFalse(license.isLicensed)
    }
}
