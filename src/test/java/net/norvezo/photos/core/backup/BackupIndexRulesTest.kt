/*
 * Walks BackupIndexDatabase's per-resource states and the counts it reports: pending, submitted,
 * done, failed, retried, and waiting for the original. Each test scans assets with scan, moves
 * resources with the mark* calls, and checks counts() or the stored record after each step.
 * Asset-level counts are checked only after refreshAssetCompletion has run.
 */
package net.norvezo.photos.core.backup

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import net.norvezo.photos.core.backup.BackupRulesTest.Companion.MD5
import net.norvezo.photos.core.backup.BackupRulesTest.Companion.MD5_2
import net.norvezo.photos.core.storage.SecureStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A plain Application is used, so the app's own application class is not created for these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupIndexRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit creates a new instance for each test method, so each test builds its own database
     * object.
     */
    private val db = BackupIndexDatabase(app, secure = SecureStore(app))

    /** Scans asset [localId] with one resource per name; returns their item ids. */
    private fun scan(localId: String, vararg names: String): List<String> {
        db.upsertAsset(localId, 1, 0, 1_700_000_000L, 1_700_000_000L, 4, 3, 0.0, false)
        // Ids come from makeItemId, so the same asset, version and name produce the same id again
        // on a rescan.
        val seeds = names.map { BackupIndexDatabase.ResourceSeed(BackupIndexDatabase.makeItemId(localId, 1, it), localId, 1, it, null) }
        db.upsertResources(seeds)
        return seeds.map { it.itemId }
    }

    /**
     * !! turns a missing row into an exception that fails the test at the lookup.
     */
    private fun res(itemId: String) = db.resource(itemId)!!

    @Test
    fun doneFailedAndRetry() {
        // Destructuring returns the two ids in the order the names were given.
        val (jpg, mov) = scan("1", "a.jpg", "a.mov")
        // Rescanning adds no rows: counts still show one asset and two resources.
        scan("1", "a.jpg", "a.mov")
        assertEquals(BackupCounts(assetsPending = 1, resourcesPending = 2), db.counts())

        // Submitting moves one resource from pending to uploading, while the asset stays pending.
        db.markResourceSubmitted(jpg, "media/k", 10, MD5, "/staging/a.jpg", 99)
        assertEquals(BackupCounts(assetsPending = 1, resourcesPending = 1, resourcesUploading = 1), db.counts())
        // Marking done clears stagingPath and stamps uploadedAt.
        db.markResourceDone(jpg, "media/k", 10, MD5, "etag")
        with(res(jpg)) {
            assertEquals(BackupResourceState.Done, state)
            assertNotNull(uploadedAt)
            assertNull(stagingPath)
        }
        db.refreshAssetCompletion("1")
        // With mov still pending, the refresh leaves the asset pending.
        assertEquals(1, db.counts().assetsPending)

        db.markResourceFailed(mov, "timeout")
        // A second failure raises attempts to 2 and keeps only the latest error.
        db.markResourceFailed(mov, "refused")
        assertEquals(listOf(BackupResourceState.Failed, 2, "refused"), res(mov).run { listOf(state, attempts, lastError) })
        assertEquals(listOf(mov), db.failedResources().map { it.itemId })
        db.refreshAssetCompletion("1")
        db.upsertAsset("1", 1, 0, 1_700_000_000L, 1_700_000_001L, 4, 3, 0.0, true)
        // With one resource done and one failed, counts show the asset as failed and nothing
        // pending.
        assertEquals(BackupCounts(assetsFailed = 1, resourcesDone = 1, resourcesFailed = 1), db.counts())

        // Retry resets state, attempts and lastError together, unlike markResourcePending below.
        db.retryFailedResources()
        assertEquals(listOf(BackupResourceState.Pending, 0, null), res(mov).run { listOf(state, attempts, lastError) })
        assertEquals(listOf(mov), db.fetchPendingResources(10).map { it.itemId })
        db.markResourceDone(mov, "media/m", 20, MD5_2, null)
        db.refreshAssetCompletion("1")
        assertEquals(BackupCounts(assetsDone = 1, resourcesDone = 2), db.counts())
        // 30 is the two recorded sizes, 10 plus 20.
        assertEquals(30L, db.backedUpBytes())
        assertEquals(setOf(MD5, MD5_2), db.exportLocalContentMd5s().toSet())
        // Either hash is accepted, because the asset has two resources.
        assertTrue(db.contentMd5ForLocalId("1") in setOf(MD5, MD5_2))

        // Retrying one failed resource keeps its attempt count.
        db.markResourceFailed(mov, "gone")
        // Attempts is 1 here: retryFailedResources reset it to 0, and one failure followed.
        db.markResourcePending(mov)
        assertEquals(listOf(BackupResourceState.Pending, 1), res(mov).run { listOf(state, attempts) })
    }

    @Test
    fun waitingForTheOriginal() {
        // (first) takes the single id that the scan returns.
        val (first) = scan("1", "a.jpg")
        val (second) = scan("2", "b.jpg")
        // Waiting leaves state at Pending but sets icloudPending and icloudWaitSince.
        db.markResourceICloudWaiting(first, "downloading")
        with(res(first)) {
            assertEquals(BackupResourceState.Pending, state)
            assertTrue(icloudPending)
            assertNotNull(icloudWaitSince)
        }
        assertEquals(listOf(first), db.icloudWaitingResources().map { it.itemId })
        // A waiting resource cools down before it is picked again.
        assertEquals(listOf(second), db.fetchPendingResources(10).map { it.itemId })
        // The waiting resource still counts as pending, and is also counted separately as waiting.
        assertEquals(BackupCounts(assetsPending = 2, resourcesPending = 2, resourcesWaitingICloud = 1), db.counts())

        // Submitting clears the wait, so the resource leaves both the waiting list and the waiting
        // count.
        db.markResourceSubmitted(first, "media/k", 10, MD5, "/staging/a.jpg", 99)
        assertEquals(emptyList<BackupResourceRecord>(), db.icloudWaitingResources())
        assertEquals(0, db.counts().resourcesWaitingICloud)
    }
}
