/*
 * Builds a map from remote content MD5 to the uploaded object's key, etag and size. It downloads a
 * SQLite catalog from the storage engine, writes it to a temporary file and queries it read-only.
 * Each row is filtered through acceptRemoteHit. Any failure inside runCatching is swallowed, so
 * callers get whatever rows were accepted before it, or an empty map.
 */
package net.norvezo.photos.core.backup

import android.database.sqlite.SQLiteDatabase
import com.tellerel.storage.StorageEngine
import java.io.File
import java.util.LinkedHashMap
import net.norvezo.photos.core.backup.BackupCoordinator.RemoteHit

/**
 * 从云端 MD5 索引数据库加载远端 MD5 → 对象映射。
 *
 * 读取或解析失败时返回已收集到的部分结果。
 */
internal suspend fun BackupCoordinator.buildRemoteMd5Index(engine: StorageEngine): LinkedHashMap<String, RemoteHit> {
    val map = LinkedHashMap<String, RemoteHit>()
    runCatching {
        // The whole catalog is read into memory before it is written to the cache directory.
        val indexBytes = engine.read("index/catalog.sqlite", null)
        val temp = File.createTempFile("backup-catalog-", ".sqlite", appContext.cacheDir)
        try {
            temp.writeBytes(indexBytes)
            SQLiteDatabase.openDatabase(temp.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery(
                    "SELECT content_md5, object_key, etag, byte_size\nFROM uploaded_objects\nWHERE content_md5 IS NOT NULL AND object_key IS NOT NULL",
                    null,
                ).use { c ->
                    while (c.moveToNext()) {
                        acceptRemoteHit(
                            map = map,
                            md5 = c.getString(0),
                            objectKey = c.getString(1),
                            etag = c.getString(2),
                            byteSize = if (c.isNull(3)) null else c.getLong(3),
                        )
                    }
                }
            }
        } finally {
            // Runs in finally, so the temporary copy is removed even when opening or querying the
            // database throws.
            temp.delete()
        }
    }
    return map
}

// 只接受至少 32 位的 MD5 和非空对象键；同一 MD5 保留首次出现的记录
private fun acceptRemoteHit(
    map: LinkedHashMap<String, RemoteHit>,
    md5: String?,
    objectKey: String?,
    etag: String?,
    byteSize: Long?,
) {
    // Trimming and lowercasing make keys that differ only in case or surrounding spaces collapse
    // into one entry. A null value becomes empty and then fails the checks below.
    val m = md5?.trim()?.lowercase().orEmpty()
    val k = objectKey?.trim().orEmpty()
    if (m.length < 32 || k.isEmpty()) return
    // putIfAbsent keeps the first row seen for each MD5, and LinkedHashMap keeps the insertion
    // order of those rows.
    map.putIfAbsent(m, RemoteHit(k, etag, byteSize))
}
