/*
 * Copies the local backup index database to a storage target under per-device keys and restores it
 * from there. sync vacuums the database into a temporary SQLite file and hashes it. It then
 * uploads that snapshot, writes a manifest carrying the snapshot's MD5, refreshes the shared
 * gallery meta file and records the sync time. restore reads a manifest, checks the downloaded
 * snapshot against that MD5 and only then imports it. candidates reads other devices' manifests as
 * possible restore sources, and all three share one Json instance and the index/{deviceId}/ key
 * layout.
 */
package net.norvezo.photos.core.backup

import com.tellerel.storage.ListOptions
import com.tellerel.storage.StorageEngine
import com.tellerel.storage.StorageException
import com.tellerel.storage.WriteOptions
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.norvezo.photos.core.util.ContentHasher

/**
 * 远端元数据索引同步。文件位于目标存储：
 *   index/{deviceId}/manifest.json  schema/generation/deviceId/deviceName/updatedAt/counts/sqliteMd5
 *   index/{deviceId}/index.sqlite   本地备份索引库导出的 SQLite 快照
 *
 * [restore] 先校验远端 manifest + sqlite md5，通过后整库替换本地备份状态
 * （[BackupIndexDatabase.importBackupState]）。[sync] 把当前索引库导出并覆盖云端。
 */
class IndexSyncer(private val database: BackupIndexDatabase) {
    /**
     * ignoreUnknownKeys lets manifests with extra fields still decode. encodeDefaults makes
     * properties that have default values still appear in the written JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    @Serializable
    data class Manifest(
        val schemaVersion: Int,
        val generation: Int,
        val deviceId: String,
        val deviceName: String,
        val updatedAt: Long,
        val assetCount: Int,
        val resourceDoneCount: Int,
        val sqliteMd5: String,
    )

    sealed class RestoreOutcome {
        /** 远端目标从未备份过，全新来源。 */
        data object FreshTarget : RestoreOutcome()

        /** 已恢复备份状态。 */
        data class Restored(val manifest: Manifest) : RestoreOutcome()
    }

    /**
     * A null deviceId falls back to this database's own id. Only NotFound on the manifest counts
     * as a fresh target. Other read errors propagate. An unparsable manifest throws
     * IllegalStateException and an MD5 mismatch throws IllegalArgumentException, both before local
     * state is touched.
     */
    suspend fun restore(engine: StorageEngine, deviceId: String? = null): RestoreOutcome {
        val sourceId = deviceId ?: database.deviceId
        val manifestKey = "index/$sourceId/manifest.json"
        val sqliteKey = "index/$sourceId/index.sqlite"
        val manifestBytes = try {
            engine.read(manifestKey, null)
        } catch (_: StorageException.NotFound) {
            // The local backup state is reset before FreshTarget is returned, so the caller gets
            // an empty state for this source.
            database.resetBackupState()
            return RestoreOutcome.FreshTarget
        }
        val manifest = runCatching {
            json.decodeFromString<Manifest>(manifestBytes.decodeToString())
        }.getOrElse { error("backup index manifest unreadable") }

        // 读上来校验、校验过才替换本地，避免损坏覆盖
        val sqliteBytes = engine.read(sqliteKey, null)
        // The case-insensitive compare accepts the manifest's hex digest in either letter case.
        require(ContentHasher.md5Hex(sqliteBytes).equals(manifest.sqliteMd5, ignoreCase = true)) {
            "index md5 mismatch"
        }
        // importBackupState takes a File, so the verified bytes are staged on disk. The finally
        // block removes the file whether the import succeeds or throws.
        val tmp = File.createTempFile("backup-index-restore-", ".sqlite")
        try {
            tmp.writeBytes(sqliteBytes)
            database.importBackupState(tmp)
        } finally {
            tmp.delete()
        }
        return RestoreOutcome.Restored(manifest)
    }

    /**
     * 远端目录下所有 manifest 的候选恢复源（排除自己、按更新时间新→旧）。
     */
    data class RemoteIndexCandidate(
        val deviceId: String,
        val deviceName: String,
        val updatedAt: Long,
        val assetCount: Int,
        val resourceDoneCount: Int,
    )

    /**
     * A failed listing yields an empty list. A failed read or parse drops only that entry. Entries
     * are kept only if the key is a manifest key, the device is not this one and schemaVersion is
     * 4. For example, index/a/manifest.json, index/a/index.sqlite and index/gallery.meta.json give
     * at most one candidate, "a".
     */
    suspend fun candidates(engine: StorageEngine): List<RemoteIndexCandidate> {
        val ownId = database.deviceId
        val entries = try {
            engine.list("index/", ListOptions(true, 0u, false))
        } catch (_: Exception) {
            return emptyList()
        }
        return entries
            .mapNotNull { entry ->
                val deviceId = deviceIdFromManifestKey(entry.key) ?: return@mapNotNull null
                if (deviceId == ownId) return@mapNotNull null
                val bytes = runCatching { engine.read(entry.key, null) }.getOrNull() ?: return@mapNotNull null
                val manifest = runCatching {
                    json.decodeFromString<Manifest>(bytes.decodeToString())
                }.getOrNull() ?: return@mapNotNull null
                if (manifest.schemaVersion != 4) return@mapNotNull null
                // An empty deviceId in the manifest falls back to the id taken from the key.
                RemoteIndexCandidate(
                    deviceId = manifest.deviceId.ifEmpty { deviceId },
                    deviceName = manifest.deviceName,
                    updatedAt = manifest.updatedAt,
                    assetCount = manifest.assetCount,
                    resourceDoneCount = manifest.resourceDoneCount,
                )
            }
            .sortedByDescending { it.updatedAt }
    }

    suspend fun sync(engine: StorageEngine): Manifest {
        val tmp = File.createTempFile("backup-index-snapshot-", ".sqlite")
        try {
            database.vacuumSnapshot(tmp)
            val sqliteMd5 = ContentHasher.md5HexOfFile(tmp)
            val counts = database.counts()
            // The bump happens before database.generation is read for the manifest, so the
            // manifest carries the new value.
            database.bumpGeneration()
            val deviceId = database.deviceId
            val sqliteKey = "index/$deviceId/index.sqlite"
            val manifestKey = "index/$deviceId/manifest.json"
            // The snapshot is uploaded before the manifest is written, so a failed upload throws
            // before any manifest is written.
            engine.uploadFile(
                sqliteKey,
                tmp.absolutePath,
                WriteOptions(
                    "application/x-sqlite3",
                    null,
                    null,
                    false,
                    0uL,
                    0u,
                    mapOf("x-storage-md5" to sqliteMd5),
                ),
                null,
                null,
            )
            // updatedAt is whole seconds: 12_345 ms becomes 12.
            val manifest = Manifest(
                schemaVersion = 4,
                generation = database.generation,
                deviceId = deviceId,
                deviceName = database.deviceName,
                updatedAt = System.currentTimeMillis() / 1000,
                assetCount = counts.totalAssets,
                resourceDoneCount = counts.resourcesDone,
                sqliteMd5 = sqliteMd5,
            )
            val manifestBytes = json.encodeToString(manifest).toByteArray(Charsets.UTF_8)
            // The digest covers exactly the bytes being written and travels as x-storage-md5
            // metadata, like the snapshot's.
            val manifestMd5 = ContentHasher.md5Hex(manifestBytes)
            engine.write(
                manifestKey,
                manifestBytes,
                WriteOptions(
                    "application/json",
                    null,
                    null,
                    false,
                    0uL,
                    0u,
                    mapOf("x-storage-md5" to manifestMd5),
                ),
                null,
                null,
            )
            writeGalleryMeta(engine, deviceId)
            // This stores the same seconds value the manifest holds.
            database.setMeta("last_index_sync_at", manifest.updatedAt.toString())
            return manifest
        } finally {
            tmp.delete()
        }
    }

    /**
     * 写入目标根 index/gallery.meta.json。
     */
    private suspend fun writeGalleryMeta(engine: StorageEngine, deviceId: String) {
        // The gallery meta key is the same for every device, so each sync overwrites it with the
        // current device's id.
        val meta = GalleryFormat.Meta.make(deviceId)
        val bytes = json.encodeToString(meta).toByteArray(Charsets.UTF_8)
        val md5 = ContentHasher.md5Hex(bytes)
        engine.write(
            "index/gallery.meta.json",
            bytes,
            WriteOptions(
                "application/json",
                null,
                null,
                false,
                0uL,
                0u,
                mapOf("x-storage-md5" to md5),
            ),
            null,
            null,
        )
    }

    companion object {
        const val SUCCESS_BATCH_SIZE = 200

        /** index/{deviceId}/manifest.json → deviceId；非 manifest 路径返回 null。 */
        fun deviceIdFromManifestKey(key: String): String? {
            // Empty segments are dropped, so stray slashes still parse:
            // "/index//abc/manifest.json" becomes [index, abc, manifest.json] and returns "abc".
            // The sqlite key or deeper paths return null.
            val parts = key.split('/').filter { it.isNotEmpty() }
            return if (parts.size == 3 && parts[0] == "index" && parts[2] == "manifest.json") parts[1] else null
        }
    }
}
