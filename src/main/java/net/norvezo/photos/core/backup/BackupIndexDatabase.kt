package net.norvezo.photos.core.backup

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import java.io.File
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import net.norvezo.photos.core.storage.SecureStore

/**
 * Opening and migrating the database happen in the constructor, so building an instance does disk
 * I/O and throws if the file cannot be opened.
 */
class BackupIndexDatabase(
    context: Context,
    file: File? = null,
    private val secure: SecureStore,
) {
    /**
     * Defaults to FILE_NAME in context.filesDir when the file argument is null.
     */
    val file: File = file ?: File(context.filesDir, FILE_NAME)

    /**
     * Guards every use of db from the public methods. Because it is reentrant, a locked section
     * can call another public method on the same thread without deadlocking.
     */
    private val lock = ReentrantLock()
    /**
     * A single connection, opened in init and shared by all methods under the lock.
     */
    private val db: SQLiteDatabase

    init {
        // SQLite does not create missing directories, so the parent directory is made first. If
        // the directory already exists, mkdirs returns false and nothing changes.
        this.file.parentFile?.mkdirs()
        db = SQLiteDatabase.openOrCreateDatabase(this.file, null)
        // WAL journaling with relaxed syncing, and enforced foreign keys. A query cursor runs its
        // statement only when stepped.
        db.rawQuery("PRAGMA journal_mode=WAL", null).use { it.moveToFirst() }
        // In WAL mode, NORMAL syncing keeps the file consistent but can lose the most recent
        // commits on power loss.
        db.rawQuery("PRAGMA synchronous=NORMAL", null).use { it.moveToFirst() }
        // SQLite turns foreign keys on per connection and leaves them off by default. With them
        // on, every resource row must reference an existing asset, and this fixes the delete and
        // insert order in importBackupState.
        db.rawQuery("PRAGMA foreign_keys=ON", null).use { it.moveToFirst() }
        // Migrations create the meta table, so they must run before ensureDeviceIdentity reads or
        // writes meta.
        migrate()
        ensureDeviceIdentity()
    }

    /**
     * Each of these properties reads meta through the lock on every access. Nothing is cached, so
     * changes made by setMeta or adoptDeviceId show up at once.
     */
    val deviceId: String get() = meta("device_id").orEmpty()
    /**
     * Build.MODEL is the fallback when device_name is missing, the same value ensureDeviceIdentity
     * stores when the name is blank.
     */
    val deviceName: String get() = meta("device_name") ?: Build.MODEL
    /**
     * A missing or non-numeric value reads as 0, which is also what migration step 1 stores.
     */
    val generation: Int get() = meta("generation")?.toIntOrNull() ?: 0

    fun meta(key: String): String? = lock.withLock {
        unlockedMeta(key)
    }

    fun setMeta(key: String, value: String) = lock.withLock {
        unlockedSetMeta(key, value)
    }

    /**
     * The read and the write happen under one hold of the lock, so two threads bumping at once
     * both count. A missing or non-numeric value counts as 0: "3" becomes "4", and an absent key
     * becomes "1".
     */
    fun bumpGeneration() = lock.withLock {
        val generation = (unlockedMeta("generation")?.toIntOrNull() ?: 0) + 1
        unlockedSetMeta("generation", generation.toString())
    }

    /**
     * Inserts a new asset as Pending with zero attempts. For a known local identifier it refreshes
     * only the metadata and updated_at, so state, attempts and last_error survive and a rescan
     * does not undo backup progress.
     */
    fun upsertAsset(
        localId: String,
        mediaType: Int,
        mediaSubtypes: Int,
        creationDate: Long?,
        modificationDate: Long?,
        width: Int,
        height: Int,
        duration: Double,
        favorite: Boolean,
    ) = lock.withLock {
        // Seconds, like every timestamp written by this class.
        val now = now()
        db.execSQL(
            """
            INSERT INTO assets(
              local_identifier, state, media_type, media_subtypes, creation_date, modification_date,
              pixel_width, pixel_height, duration, is_favorite, attempts, last_error, updated_at
            ) VALUES (?,?,?,?,?,?,?,?,?,?,0,NULL,?)
            ON CONFLICT(local_identifier) DO UPDATE SET
              media_type=excluded.media_type,
              media_subtypes=excluded.media_subtypes,
              creation_date=excluded.creation_date,
              modification_date=excluded.modification_date,
              pixel_width=excluded.pixel_width,
              pixel_height=excluded.pixel_height,
              duration=excluded.duration,
              is_favorite=excluded.is_favorite,
              updated_at=excluded.updated_at
            """.trimIndent(),
            arrayOf<Any?>(
                localId,
                BackupAssetState.Pending.raw,
                mediaType,
                mediaSubtypes,
                creationDate,
                modificationDate,
                width,
                height,
                duration,
                if (favorite) 1 else 0,
                now,
            ),
        )
    }

    /**
     * Returns assets that still need work, both not yet enumerated and with resources still in
     * progress, newest creation_date first. Rows with a null creation_date sort last in descending
     * order. The limit is bound as a string and SQLite converts it for LIMIT.
     */
    fun fetchPendingAssets(limit: Int): List<BackupAssetRecord> = lock.withLock {
        db.rawQuery(
            """
            SELECT local_identifier, state, media_type, media_subtypes,
                   creation_date, modification_date, pixel_width, pixel_height,
                   duration, is_favorite, attempts, last_error, updated_at
            FROM assets WHERE state IN (?, ?) ORDER BY creation_date DESC LIMIT ?
            """.trimIndent(),
            arrayOf(
                BackupAssetState.Pending.raw,
                BackupAssetState.ResourcesEnumerated.raw,
                limit.toString(),
            ),
        ).use { cursor -> readAssets(cursor) }
    }

    /**
     * True when at least one asset is still Pending, meaning upsertResources has not yet inserted
     * its resources. ResourcesEnumerated assets do not count.
     */
    fun hasAssetsAwaitingEnumeration(): Boolean = lock.withLock {
        db.rawQuery(
            "SELECT 1 FROM assets WHERE state = ? LIMIT 1",
            arrayOf(BackupAssetState.Pending.raw),
        ).use { it.moveToFirst() }
    }

    /**
     * With an error, the call counts a failed attempt and records the message. Without one,
     * last_error is cleared but attempts keeps its value, so a success does not reset the count.
     */
    fun markAssetState(localId: String, state: BackupAssetState, error: String? = null) = lock.withLock {
        val now = now()
        if (error != null) {
            db.execSQL(
                "UPDATE assets SET state=?, last_error=?, attempts=attempts+1, updated_at=? WHERE local_identifier=?",
                arrayOf(state.raw, error, now, localId),
            )
        } else {
            db.execSQL(
                "UPDATE assets SET state=?, last_error=NULL, updated_at=? WHERE local_identifier=?",
                arrayOf(state.raw, now, localId),
            )
        }
    }

    /**
     * Recomputes an asset's state from its resources. The CASE expressions compare against literal
     * state strings rather than bound raw values, so changing a resource state's raw value would
     * change these counts.
     */
    fun refreshAssetCompletion(localId: String) = lock.withLock {
        db.rawQuery(
            """
            SELECT
              SUM(CASE WHEN state='done' THEN 1 ELSE 0 END),
              SUM(CASE WHEN state='failed' THEN 1 ELSE 0 END),
              SUM(CASE WHEN state IN ('pending','uploading') THEN 1 ELSE 0 END),
              COUNT(*)
            FROM resources WHERE local_identifier=?
            """.trimIndent(),
            arrayOf(localId),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use
            // An aggregate query without GROUP BY always yields one row. With no resources the
            // SUMs are NULL, which getInt on Android's SQLite cursor reads as 0.
            val done = cursor.getInt(0)
            val failed = cursor.getInt(1)
            val pending = cursor.getInt(2)
            val total = cursor.getInt(3)
            // The order of cases matters. No resources fails the asset. Any pending or uploading
            // resource keeps it ResourcesEnumerated even if another resource failed. Otherwise,
            // one failure fails it. Example: done=2, failed=1, pending=0, total=3 gives Failed,
            // while pending=1 gives ResourcesEnumerated. Resources in states outside the three
            // CASE lists count only toward total.
            val state = when {
                total == 0 -> BackupAssetState.Failed
                pending > 0 -> BackupAssetState.ResourcesEnumerated
                failed > 0 -> BackupAssetState.Failed
                else -> BackupAssetState.Done
            }
            db.execSQL(
                "UPDATE assets SET state=?, updated_at=? WHERE local_identifier=?",
                arrayOf(state.raw, now(), localId),
            )
        }
    }

    /**
     * Runs the whole batch in one transaction, so a failure part-way rolls back every insert
     * together with the asset state change.
     */
    fun upsertResources(records: List<ResourceSeed>) = lock.withLock {
        val now = now()
        db.beginTransaction()
        try {
            for (resource in records) {
                // Existing resources keep their state; only new ones are inserted.
                val exists = db.rawQuery(
                    "SELECT state FROM resources WHERE item_id=?",
                    arrayOf(resource.itemId),
                ).use { it.moveToFirst() }
                if (!exists) {
                    db.execSQL(
                        """
                        INSERT INTO resources(
                          item_id, local_identifier, resource_type, original_filename, uti,
                          object_key, byte_size, content_md5, etag, state, attempts, last_error,
                          uploaded_at, updated_at
                        ) VALUES (?,?,?,?,?,NULL,NULL,NULL,NULL,?,0,NULL,NULL,?)
                        """.trimIndent(),
                        arrayOf<Any?>(
                            resource.itemId,
                            resource.localId,
                            resource.type,
                            resource.filename,
                            resource.uti,
                            BackupResourceState.Pending.raw,
                            now,
                        ),
                    )
                    // The full-text row is written only when a resource is first inserted, so
                    // repeated enumeration adds no duplicate search rows. Resources without a
                    // filename get no search row.
                    resource.filename?.let { filename ->
                        db.execSQL(
                            "INSERT INTO assets_fts(local_identifier, filename, day) VALUES (?,?,?)",
                            arrayOf(resource.localId, filename, ""),
                        )
                    }
                }
            }
            // Only the asset of the first record is marked ResourcesEnumerated. An empty list
            // changes no asset and commits an empty transaction.
            records.firstOrNull()?.let {
                db.execSQL(
                    "UPDATE assets SET state=?, updated_at=? WHERE local_identifier=?",
                    arrayOf(BackupAssetState.ResourcesEnumerated.raw, now, it.localId),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Example: at now=1000 the cutoff is 940. A resource flagged icloud_pending with
     * updated_at=950 is skipped, and one with updated_at=940 is returned. The join drops resources
     * whose asset row is missing.
     */
    fun fetchPendingResources(limit: Int): List<BackupResourceRecord> = lock.withLock {
        val cutoff = now() - ICLOUD_RETRY_COOLDOWN
        // Resources not waiting on iCloud sort first; iCloud waiters are only picked
        // once the cooldown since their last update has elapsed.
        db.rawQuery(
            """
            SELECT ${resourceColumns("r")}
            FROM resources r
            JOIN assets a ON a.local_identifier = r.local_identifier
            WHERE r.state = ?
              AND (r.icloud_pending = 0 OR r.updated_at <= ?)
            ORDER BY r.icloud_pending ASC, a.creation_date DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(
                BackupResourceState.Pending.raw,
                cutoff.toString(),
                limit.toString(),
            ),
        ).use { cursor -> readResources(cursor) }
    }

    fun resource(itemId: String): BackupResourceRecord? = lock.withLock {
        db.rawQuery(
            "SELECT ${resourceColumns()} FROM resources WHERE item_id=?",
            arrayOf(itemId),
        ).use { cursor -> readResources(cursor).firstOrNull() }
    }

    /**
     * Moves a resource to Uploading and stores what a later step needs to finish it: key, size,
     * checksum, staged file and presign expiry. Clearing the iCloud flags takes the resource out
     * of the cooldown filter in fetchPendingResources and out of the waiting count.
     */
    fun markResourceSubmitted(
        itemId: String,
        objectKey: String,
        byteSize: Long,
        contentMd5: String,
        stagingPath: String,
        presignExpiresAt: Long,
    ) = lock.withLock {
        db.execSQL(
            """
            UPDATE resources SET
              state=?, object_key=?, byte_size=?, content_md5=?,
              staging_path=?, presign_expires_at=?, last_error=NULL, updated_at=?,
              icloud_pending=0, icloud_wait_since=NULL
            WHERE item_id=?
            """.trimIndent(),
            arrayOf<Any?>(
                BackupResourceState.Uploading.raw,
                objectKey,
                byteSize,
                contentMd5,
                stagingPath,
                presignExpiresAt,
                now(),
                itemId,
            ),
        )
    }

    /**
     * On final success, uploaded_at and updated_at get the same timestamp. The staging and presign
     * fields are nulled, so uploadingStagingPaths no longer lists the file. degraded_key is left
     * unchanged, but the placeholder count in counts ignores done resources.
     */
    fun markResourceDone(
        itemId: String,
        objectKey: String,
        byteSize: Long,
        contentMd5: String,
        etag: String?,
    ) = lock.withLock {
        val now = now()
        db.execSQL(
            """
            UPDATE resources SET
              state=?, object_key=?, byte_size=?, content_md5=?, etag=?,
              last_error=NULL, uploaded_at=?, updated_at=?,
              staging_path=NULL, presign_expires_at=NULL,
              icloud_pending=0, icloud_wait_since=NULL
            WHERE item_id=?
            """.trimIndent(),
            arrayOf<Any?>(
                BackupResourceState.Done.raw,
                objectKey,
                byteSize,
                contentMd5,
                etag,
                now,
                now,
                itemId,
            ),
        )
    }

    /**
     * Counts an attempt and stores the error. staging_path and presign_expires_at keep their
     * values, and retryFailedResources is the bulk way back to Pending.
     */
    fun markResourceFailed(itemId: String, error: String) = lock.withLock {
        db.execSQL(
            """
            UPDATE resources SET
              state=?, last_error=?, attempts=attempts+1, updated_at=?,
              icloud_pending=0, icloud_wait_since=NULL
            WHERE item_id=?
            """.trimIndent(),
            arrayOf(BackupResourceState.Failed.raw, error, now(), itemId),
        )
    }

    /**
     * Changes only state and updated_at. Attempts, last_error, staging data and iCloud flags keep
     * their values.
     */
    fun markResourcePending(itemId: String) = lock.withLock {
        db.execSQL(
            "UPDATE resources SET state=?, updated_at=? WHERE item_id=?",
            arrayOf(BackupResourceState.Pending.raw, now(), itemId),
        )
    }

    /**
     * Keeps the resource Pending but flags it as waiting on iCloud. COALESCE keeps the first wait
     * time: a wait at 100 and then one at 200 leave icloud_wait_since at 100, while updated_at
     * becomes 200. So the cooldown in fetchPendingResources restarts from each call.
     */
    fun markResourceICloudWaiting(itemId: String, error: String) = lock.withLock {
        val now = now()
        db.execSQL(
            """
            UPDATE resources SET
              state=?, last_error=?, updated_at=?,
              icloud_pending=1,
              icloud_wait_since=COALESCE(icloud_wait_since, ?),
              staging_path=NULL, presign_expires_at=NULL
            WHERE item_id=?
            """.trimIndent(),
            arrayOf(BackupResourceState.Pending.raw, error, now, now, itemId),
        )
    }

    /**
     * Oldest waits come first. Only Pending rows with the flag set qualify, so
     * markResourceSubmitted, markResourceDone and markResourceFailed each remove a resource from
     * this list.
     */
    fun icloudWaitingResources(limit: Int = 100): List<BackupResourceRecord> = lock.withLock {
        db.rawQuery(
            """
            SELECT ${resourceColumns()} FROM resources
            WHERE state=? AND icloud_pending=1
            ORDER BY icloud_wait_since ASC LIMIT ?
            """.trimIndent(),
            arrayOf(BackupResourceState.Pending.raw, limit.toString()),
        ).use { cursor -> readResources(cursor) }
    }

    /**
     * Most recently failed first.
     */
    fun failedResources(limit: Int = 100): List<BackupResourceRecord> = lock.withLock {
        db.rawQuery(
            "SELECT ${resourceColumns()} FROM resources WHERE state=? ORDER BY updated_at DESC LIMIT ?",
            arrayOf(BackupResourceState.Failed.raw, limit.toString()),
        ).use { cursor -> readResources(cursor) }
    }

    /**
     * Requeues every failed resource with a fresh attempt count and no error. Asset states are not
     * touched, so an asset marked Failed stays Failed until refreshAssetCompletion or
     * markAssetState changes it.
     */
    fun retryFailedResources() = lock.withLock {
        db.execSQL(
            "UPDATE resources SET state=?, attempts=0, last_error=NULL, updated_at=? WHERE state=?",
            arrayOf(BackupResourceState.Pending.raw, now(), BackupResourceState.Failed.raw),
        )
    }

    /**
     * Returns every Uploading resource to Pending but keeps staging_path and presign_expires_at on
     * the row. Afterwards, uploadingItemIds and uploadingStagingPaths return nothing.
     */
    fun resetUploadingToPending() = lock.withLock {
        db.execSQL(
            "UPDATE resources SET state=?, updated_at=? WHERE state=?",
            arrayOf(BackupResourceState.Pending.raw, now(), BackupResourceState.Uploading.raw),
        )
    }

    /**
     * The set is read under the lock and can be stale once it is returned.
     */
    fun uploadingItemIds(): Set<String> = lock.withLock {
        val ids = mutableSetOf<String>()
        db.rawQuery(
            "SELECT item_id FROM resources WHERE state=?",
            arrayOf(BackupResourceState.Uploading.raw),
        ).use { cursor ->
            while (cursor.moveToNext()) ids.add(cursor.getString(0))
        }
        return@withLock ids
    }

    /**
     * Null paths are filtered out in SQL and empty strings in Kotlin.
     */
    fun uploadingStagingPaths(): Set<String> = lock.withLock {
        val paths = mutableSetOf<String>()
        db.rawQuery(
            "SELECT staging_path FROM resources WHERE state=? AND staging_path IS NOT NULL",
            arrayOf(BackupResourceState.Uploading.raw),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                cursor.getString(0)?.let { if (it.isNotEmpty()) paths.add(it) }
            }
        }
        return@withLock paths
    }

    /**
     * All counts are gathered under one hold of the lock, so they describe the same moment.
     * Skipped assets and resources count as done, and a state that matches no branch is left out
     * of every total.
     */
    fun counts(): BackupCounts = lock.withLock {
        val counts = BackupCounts()
        db.rawQuery("SELECT state, COUNT(*) FROM assets GROUP BY state", null).use { cursor ->
            while (cursor.moveToNext()) {
                when (cursor.getString(0)) {
                    BackupAssetState.Pending.raw, BackupAssetState.ResourcesEnumerated.raw ->
                        counts.assetsPending += cursor.getInt(1)
                    BackupAssetState.Done.raw, BackupAssetState.Skipped.raw ->
                        counts.assetsDone += cursor.getInt(1)
                    BackupAssetState.Failed.raw -> counts.assetsFailed += cursor.getInt(1)
                }
            }
        }
        db.rawQuery("SELECT state, COUNT(*) FROM resources GROUP BY state", null).use { cursor ->
            while (cursor.moveToNext()) {
                when (cursor.getString(0)) {
                    BackupResourceState.Pending.raw -> counts.resourcesPending += cursor.getInt(1)
                    BackupResourceState.Uploading.raw -> counts.resourcesUploading += cursor.getInt(1)
                    BackupResourceState.Done.raw, BackupResourceState.Skipped.raw ->
                        counts.resourcesDone += cursor.getInt(1)
                    BackupResourceState.Failed.raw -> counts.resourcesFailed += cursor.getInt(1)
                }
            }
        }
        // Pending resources waiting on iCloud, and unfinished resources that have a degraded key.
        db.rawQuery(
            """
            SELECT
              SUM(CASE WHEN state=? AND icloud_pending=1 THEN 1 ELSE 0 END),
              SUM(CASE WHEN state!=? AND degraded_key IS NOT NULL THEN 1 ELSE 0 END)
            FROM resources
            """.trimIndent(),
            arrayOf(BackupResourceState.Pending.raw, BackupResourceState.Done.raw),
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // SUM over an empty table is NULL, which reads here as 0.
                counts.resourcesWaitingICloud = cursor.getInt(0)
                counts.resourcesWithPlaceholder = cursor.getInt(1)
            }
        }
        counts
    }

    /**
     * An empty list returns before any transaction starts. Otherwise all rows are upserted in one
     * transaction, so a partial batch is never committed.
     */
    fun upsertAssetSizes(rows: List<AssetSizeRow>) = lock.withLock {
        if (rows.isEmpty()) return@withLock
        val now = now()
        db.beginTransaction()
        try {
            for (row in rows) {
                db.execSQL(
                    """
                    INSERT INTO asset_sizes(local_identifier, byte_size, media_type, modification_date, updated_at)
                    VALUES (?,?,?,?,?)
                    ON CONFLICT(local_identifier) DO UPDATE SET
                      byte_size=excluded.byte_size,
                      media_type=excluded.media_type,
                      modification_date=excluded.modification_date,
                      updated_at=excluded.updated_at
                    """.trimIndent(),
                    arrayOf<Any?>(row.localIdentifier, row.byteSize, row.mediaType, row.modificationDate, now),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Number of cached asset sizes and their total byte size. */
    fun assetSizeTotals(): Pair<Int, Long> = lock.withLock {
        // COALESCE turns the NULL sum of an empty table into 0, so an empty cache yields 0 to 0.
        db.rawQuery("SELECT COUNT(*), COALESCE(SUM(byte_size),0) FROM asset_sizes", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) to cursor.getLong(1) else 0 to 0L
        }
    }

    /** Modification dates of cached asset sizes, keyed by local identifier. */
    fun assetSizeFingerprints(): Map<String, Long> = lock.withLock {
        // A null modification_date comes back from getLong as 0.
        val out = mutableMapOf<String, Long>()
        db.rawQuery("SELECT local_identifier, modification_date FROM asset_sizes", null).use { cursor ->
            while (cursor.moveToNext()) out[cursor.getString(0)] = cursor.getLong(1)
        }
        out
    }

    /**
     * All deletes commit together, and ids that are not present change nothing.
     */
    fun deleteAssetSizes(ids: List<String>) = lock.withLock {
        db.beginTransaction()
        try {
            for (id in ids) {
                db.execSQL("DELETE FROM asset_sizes WHERE local_identifier=?", arrayOf(id))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Total bytes of resources that are done or skipped. */
    fun backedUpBytes(): Long = lock.withLock {
        db.rawQuery(
            "SELECT COALESCE(SUM(byte_size),0) FROM resources WHERE state IN (?,?)",
            arrayOf(BackupResourceState.Done.raw, BackupResourceState.Skipped.raw),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }
    }

    /** Content checksums of indexed resources that have one of at least 32 characters. */
    fun exportLocalContentMd5s(): List<String> = lock.withLock {
        // Length is checked in SQL and again in Kotlin. Duplicates are kept when several resources
        // share a checksum.
        db.rawQuery(
            "SELECT content_md5 FROM resources\n" +
                "WHERE content_md5 IS NOT NULL AND length(content_md5) >= 32",
            null,
        ).use { cursor ->
            val result = mutableListOf<String>()
            while (cursor.moveToNext()) {
                cursor.getString(0)?.takeIf { it.length >= 32 }?.let(result::add)
            }
            result
        }
    }

    /** Checksum of the first resource of [localId] that has one, or null. */
    fun contentMd5ForLocalId(localId: String): String? = lock.withLock {
        db.rawQuery(
            "SELECT content_md5 FROM resources\n" +
                "WHERE local_identifier=? AND content_md5 IS NOT NULL AND length(content_md5) >= 32\n" +
                "LIMIT 1",
            arrayOf(localId),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }

    // --- Backup / restore of backup state -------------------------------------

    /** Writes a compacted copy of the database to [destination], replacing any existing file. */
    fun vacuumSnapshot(destination: File) = lock.withLock {
        // VACUUM INTO fails when the target file already exists, so the file is deleted first.
        if (destination.exists()) destination.delete()
        // The path is inlined as an SQL string literal, so each single quote is doubled:
        // /data/it's.db becomes '/data/it''s.db'.
        val escaped = destination.absolutePath.replace("'", "''")
        db.execSQL("VACUUM INTO '$escaped'")
    }

    /**
     * Replaces the local assets, resources and search index with those of the
     * snapshot. The snapshot must have the same schema version.
     */
    fun importBackupState(fromSnapshot: File) = lock.withLock {
        // ATTACH runs before the transaction because SQLite cannot attach a database inside one.
        // The path is escaped as in vacuumSnapshot.
        val escaped = fromSnapshot.absolutePath.replace("'", "''")
        db.execSQL("ATTACH DATABASE '$escaped' AS remote")
        try {
            // A snapshot without schema_version reads as 0 and fails the require with
            // IllegalArgumentException.
            val remoteVersion = remoteMeta("schema_version")?.toIntOrNull() ?: 0
            require(remoteVersion == SCHEMA_VERSION) {
                "schema mismatch remote=$remoteVersion local=$SCHEMA_VERSION"
            }
            db.beginTransaction()
            try {
                // Resources are deleted before assets and inserted after them, because foreign
                // keys are enforced and each resource must reference an asset row.
                db.execSQL("DELETE FROM resources")
                db.execSQL("DELETE FROM assets")
                db.execSQL("DELETE FROM assets_fts")
                // SELECT * copies columns by position, which is why the schema versions must
                // match. Any error rolls back the whole replacement.
                db.execSQL("INSERT INTO assets SELECT * FROM remote.assets")
                db.execSQL("INSERT INTO resources SELECT * FROM remote.resources")
                db.execSQL(
                    "INSERT INTO assets_fts(local_identifier, filename, day)\n" +
                        "SELECT local_identifier, filename, day FROM remote.assets_fts",
                )
                // Uploads in flight in the snapshot are requeued.
                db.execSQL(
                    "UPDATE resources SET state=?, staging_path=NULL, presign_expires_at=NULL, updated_at=?\n" +
                        "WHERE state=?",
                    arrayOf(BackupResourceState.Pending.raw, now(), BackupResourceState.Uploading.raw),
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Adopt the snapshot's generation.
            remoteMeta("generation")?.let { unlockedSetMeta("generation", it) }
        } finally {
            // The detach sits in finally, so the snapshot is released even when the version check
            // or the copy throws. The generation copied just above is adopted after commit,
            // outside the transaction, and other meta keys such as device_id stay local.
            db.execSQL("DETACH DATABASE remote")
        }
    }

    /** Clears upload progress of all resources and reopens done or failed assets. */
    fun resetBackupState() = lock.withLock {
        // The resource update has no WHERE clause, so every resource row is reset, though
        // content_md5, byte_size and filenames are kept. Done and Failed assets return to
        // ResourcesEnumerated, Pending ones stay Pending, and both updates commit together.
        val now = now()
        db.beginTransaction()
        try {
            db.execSQL(
                """
                UPDATE resources SET
                  state=?, object_key=NULL, etag=NULL, uploaded_at=NULL,
                  attempts=0, last_error=NULL, updated_at=?,
                  staging_path=NULL, presign_expires_at=NULL,
                  degraded_key=NULL, degraded_uploaded_at=NULL,
                  icloud_pending=0, icloud_wait_since=NULL
                """.trimIndent(),
                arrayOf(BackupResourceState.Pending.raw, now),
            )
            db.execSQL(
                "UPDATE assets SET state=?, attempts=0, last_error=NULL, updated_at=?\n" +
                    "WHERE state IN (?,?)",
                arrayOf(
                    BackupAssetState.ResourcesEnumerated.raw,
                    now,
                    BackupAssetState.Done.raw,
                    BackupAssetState.Failed.raw,
                ),
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Stores Unix seconds as text through setMeta, which takes the lock.
     */
    fun setLastScanAt() = setMeta("last_scan_at", now().toString())

    /**
     * Writes device_id under the lock and mirrors it to the secure store after releasing it. If
     * the secure save throws, the database already holds the new id.
     */
    fun adoptDeviceId(newId: String) {
        lock.withLock {
            unlockedSetMeta("device_id", newId)
        }
        // Saved to the secure store outside the database lock.
        secure.save(SecureStore.Account.DeviceId, newId)
    }

    // --- Migrations -------------------------------------------------------------

    private fun migrate() {
        // meta must exist before the version can be read. On a new file the read gives null, so
        // current is 0 and every step below runs.
        db.execSQL("CREATE TABLE IF NOT EXISTS meta (key TEXT PRIMARY KEY, value TEXT)")
        val current = unlockedMeta("schema_version")?.toIntOrNull() ?: 0
        // Steps run in ascending order and each one raises schema_version, so a file at version 2
        // runs only steps 3 and 4. Each later step rereads the version written by the step before
        // it.
        if (current < 1) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS assets (
                  local_identifier TEXT PRIMARY KEY,
                  state TEXT NOT NULL,
                  media_type INTEGER,
                  media_subtypes INTEGER,
                  creation_date INTEGER,
                  modification_date INTEGER,
                  pixel_width INTEGER,
                  pixel_height INTEGER,
                  duration REAL,
                  is_favorite INTEGER,
                  attempts INTEGER DEFAULT 0,
                  last_error TEXT,
                  updated_at INTEGER
                )
                """.trimIndent(),
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS resources (
                  item_id TEXT PRIMARY KEY,
                  local_identifier TEXT NOT NULL REFERENCES assets(local_identifier),
                  resource_type INTEGER NOT NULL,
                  original_filename TEXT,
                  uti TEXT,
                  object_key TEXT,
                  byte_size INTEGER,
                  content_md5 TEXT,
                  etag TEXT,
                  state TEXT NOT NULL,
                  attempts INTEGER DEFAULT 0,
                  last_error TEXT,
                  uploaded_at INTEGER,
                  updated_at INTEGER
                )
                """.trimIndent(),
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_assets_state ON assets(state, creation_date DESC)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_res_state ON resources(state)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_res_asset ON resources(local_identifier)")
            db.execSQL(
                """
                CREATE VIRTUAL TABLE IF NOT EXISTS assets_fts USING fts4(
                  local_identifier UNINDEXED,
                  filename,
                  day
                )
                """.trimIndent(),
            )
            // generation is set to 0 only when the schema is first created.
            unlockedSetMeta("schema_version", "1")
            unlockedSetMeta("generation", "0")
        }
        if ((unlockedMeta("schema_version")?.toIntOrNull() ?: 0) < 2) {
            // Failures (e.g. a column that already exists) are ignored.
            runCatching { db.execSQL("ALTER TABLE resources ADD COLUMN staging_path TEXT") }
            runCatching { db.execSQL("ALTER TABLE resources ADD COLUMN presign_expires_at INTEGER") }
            unlockedSetMeta("schema_version", "2")
        }
        if ((unlockedMeta("schema_version")?.toIntOrNull() ?: 0) < 3) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS asset_sizes (
                  local_identifier TEXT PRIMARY KEY,
                  byte_size INTEGER NOT NULL,
                  media_type INTEGER,
                  modification_date INTEGER,
                  updated_at INTEGER
                )
                """.trimIndent(),
            )
            unlockedSetMeta("schema_version", "3")
        }
        if ((unlockedMeta("schema_version")?.toIntOrNull() ?: 0) < 4) {
            runCatching { db.execSQL("ALTER TABLE resources ADD COLUMN degraded_key TEXT") }
            runCatching { db.execSQL("ALTER TABLE resources ADD COLUMN degraded_uploaded_at INTEGER") }
            // NOT NULL with a DEFAULT lets SQLite add the column to a table that already has rows,
            // and those rows get 0.
            runCatching { db.execSQL("ALTER TABLE resources ADD COLUMN icloud_pending INTEGER NOT NULL DEFAULT 0") }
            runCatching { db.execSQL("ALTER TABLE resources ADD COLUMN icloud_wait_since INTEGER") }
            // importBackupState compares snapshots against SCHEMA_VERSION, so it has to match the
            // last step here.
            unlockedSetMeta("schema_version", "4")
        }
    }

    /**
     * Reconciles the database id with the secure store. A database id is copied to the store when
     * the store has none. A store-only id is written into the database. With neither, a new
     * lowercase UUID goes to both. When both exist, neither is changed.
     */
    private fun ensureDeviceIdentity() {
        val storedId = secure.read(SecureStore.Account.DeviceId)
        val dbId = unlockedMeta("device_id")
        when {
            dbId != null -> if (storedId == null) secure.save(SecureStore.Account.DeviceId, dbId)
            storedId != null -> unlockedSetMeta("device_id", storedId)
            else -> {
                val id = UUID.randomUUID().toString().lowercase()
                unlockedSetMeta("device_id", id)
                secure.save(SecureStore.Account.DeviceId, id)
            }
        }
        // Blank names are replaced with Build.MODEL, just like missing ones.
        if (unlockedMeta("device_name").isNullOrBlank()) {
            unlockedSetMeta("device_name", Build.MODEL)
        }
    }

    /**
     * Takes no lock itself: callers hold it, or run from init before the object is shared.
     */
    private fun unlockedMeta(key: String): String? =
        db.rawQuery("SELECT value FROM meta WHERE key=?", arrayOf(key)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    /**
     * Upserts through a compiled statement that use closes afterwards. bindString rejects null,
     * which the non-null parameters already rule out.
     */
    private fun unlockedSetMeta(key: String, value: String) {
        db.compileStatement(
            "INSERT INTO meta(key,value) VALUES(?,?) ON CONFLICT(key) DO UPDATE SET value=excluded.value",
        ).use {
            it.bindString(1, key)
            it.bindString(2, value)
            it.executeInsert()
        }
    }

    /**
     * Works only while the snapshot is attached as remote inside importBackupState.
     */
    private fun remoteMeta(key: String): String? =
        db.rawQuery("SELECT value FROM remote.meta WHERE key=?", arrayOf(key)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    /**
     * Column indexes follow the SELECT list in fetchPendingAssets. Nullable dates go through
     * optionalLong, so they stay null instead of reading as 0.
     */
    private fun readAssets(cursor: Cursor): List<BackupAssetRecord> {
        val result = mutableListOf<BackupAssetRecord>()
        while (cursor.moveToNext()) {
            result.add(
                BackupAssetRecord(
                    localIdentifier = cursor.getString(0),
                    state = BackupAssetState.from(cursor.getString(1)),
                    mediaType = cursor.getInt(2),
                    mediaSubtypes = cursor.getInt(3),
                    creationDate = cursor.optionalLong(4),
                    modificationDate = cursor.optionalLong(5),
                    pixelWidth = cursor.getInt(6),
                    pixelHeight = cursor.getInt(7),
                    duration = cursor.getDouble(8),
                    isFavorite = cursor.getInt(9) == 1,
                    attempts = cursor.getInt(10),
                    lastError = cursor.getString(11),
                    updatedAt = cursor.getLong(12),
                ),
            )
        }
        return result
    }

    /**
     * Indexes follow resourceColumns. Columns 16 to 19 are read only when the cursor has them, so
     * a shorter SELECT leaves the degraded fields null and icloudPending false.
     */
    private fun readResources(cursor: Cursor): List<BackupResourceRecord> {
        val result = mutableListOf<BackupResourceRecord>()
        while (cursor.moveToNext()) {
            result.add(
                BackupResourceRecord(
                    itemId = cursor.getString(0),
                    localIdentifier = cursor.getString(1),
                    resourceType = cursor.getInt(2),
                    originalFilename = cursor.getString(3),
                    uti = cursor.getString(4),
                    objectKey = cursor.getString(5),
                    byteSize = cursor.optionalLong(6),
                    contentMd5 = cursor.getString(7),
                    etag = cursor.getString(8),
                    state = BackupResourceState.from(cursor.getString(9)),
                    attempts = cursor.getInt(10),
                    lastError = cursor.getString(11),
                    uploadedAt = cursor.optionalLong(12),
                    updatedAt = cursor.getLong(13),
                    stagingPath = cursor.getString(14),
                    presignExpiresAt = cursor.optionalLong(15),
                    degradedKey = if (cursor.columnCount > 16) cursor.getString(16) else null,
                    degradedUploadedAt = if (cursor.columnCount > 17) cursor.optionalLong(17) else null,
                    icloudPending = cursor.columnCount > 18 && cursor.getInt(18) == 1,
                    icloudWaitSince = if (cursor.columnCount > 19) cursor.optionalLong(19) else null,
                ),
            )
        }
        return result
    }

    /**
     * Tells NULL apart from 0, which getLong alone would merge.
     */
    private fun Cursor.optionalLong(index: Int): Long? = if (isNull(index)) null else getLong(index)

    /**
     * With prefix "r", each name becomes "r.item_id" and so on. The order of this list is the
     * index contract for readResources.
     */
    private fun resourceColumns(prefix: String = ""): String {
        val head = if (prefix.isEmpty()) "" else "$prefix."
        return listOf(
            "item_id", "local_identifier", "resource_type", "original_filename", "uti",
            "object_key", "byte_size", "content_md5", "etag", "state", "attempts", "last_error",
            "uploaded_at", "updated_at", "staging_path", "presign_expires_at",
            "degraded_key", "degraded_uploaded_at", "icloud_pending", "icloud_wait_since",
        ).joinToString(", ") { head + it }
    }

    /**
     * Unix seconds. All stored timestamps and ICLOUD_RETRY_COOLDOWN use this unit.
     */
    private fun now(): Long = System.currentTimeMillis() / 1000

    /**
     * Input to upsertResources. itemId becomes the primary key of the resources row, for example
     * one built with makeItemId.
     */
    data class ResourceSeed(
        val itemId: String,
        val localId: String,
        val type: Int,
        val filename: String?,
        val uti: String?,
    )

    companion object {
        const val FILE_NAME = "backup-index.sqlite"
        /**
         * The version migrate brings the file to, and the version importBackupState requires of
         * snapshots.
         */
        const val SCHEMA_VERSION = 4

        /** Seconds before a resource waiting on an iCloud download may be picked again. */
        const val ICLOUD_RETRY_COOLDOWN = 60L

        /**
         * Joins the parts with '|', and a null filename becomes "resource". So ("A1", 1, null)
         * gives "A1|1|resource", and ("A1", 1, "IMG.JPG") gives "A1|1|IMG.JPG".
         */
        fun makeItemId(localId: String, resourceType: Int, filename: String?): String =
            "$localId|$resourceType|${filename ?: "resource"}"
    }
}
