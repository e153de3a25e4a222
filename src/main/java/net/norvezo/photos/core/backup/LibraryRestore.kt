/*
 * Restores the target's backed-up media into the phone's gallery. preparePreview stores the result
 * of compare in plan. compare merges rows from every device index and from the catalog, keeps the
 * restorable ones, drops md5 duplicates and removes any whose md5 matches a local identity. run
 * uses that plan once, or compares afresh, then calls restoreOne for each item. restoreOne
 * downloads, may transcode, stamps the original md5 and inserts into MediaStore through a pending
 * row. Two StateFlows report the preview and the run, and requestCancel sets a volatile flag the
 * loop reads between items.
 */
package net.norvezo.photos.core.backup

import android.app.Application
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.provider.MediaStore
import com.tellerel.storage.StorageEngine
import com.tellerel.storage.StorageException
import com.tellerel.storage.TranscodeOptions
import com.tellerel.storage.TransferOptions
import com.tellerel.storage.transcodeHeicToJpg
import com.tellerel.storage.transcodeMovToMp4
import java.io.File
import java.net.URLConnection
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import net.norvezo.photos.core.media.MediaAsset
import net.norvezo.photos.core.media.MediaStoreRepository
import net.norvezo.photos.core.storage.CloudStorageService

/**
 * 从目标恢复到本机相册：列出目标上的对象（各设备的 index.sqlite 与 catalog.sqlite），
 * 与本机已有的内容（索引里的 md5、文件的 stamp 或 md5）比较，把缺的下载、按需转码、
 * 写入原始 md5 后插入 MediaStore。
 */
class LibraryRestore(
    private val app: Application,
    private val database: BackupIndexDatabase,
    private val media: MediaStoreRepository,
) {
    /**
     * isPreparing is raised around each preparePreview; a failure replaces the whole preview with
     * one holding only lastError.
     */
    private val _preview = MutableStateFlow(RestorePreview())
    val preview: StateFlow<RestorePreview> = _preview.asStateFlow()
    /**
     * isRunning also serves as the guard: a run that finds it set returns without doing anything.
     */
    private val _progress = MutableStateFlow(RestoreProgress())
    val progress: StateFlow<RestoreProgress> = _progress.asStateFlow()

    /** The last preview's objects to write and its skipped count; a run takes it once. */
    private var plan: Pair<List<RestoreRemoteObject>, Int>? = null
    /**
     * Volatile so a requestCancel from another thread is seen by the run loop; the item already in
     * progress still finishes.
     */
    @Volatile private var cancelRequested = false

    suspend fun preparePreview(engine: StorageEngine) {
        _preview.update { it.copy(isPreparing = true) }
        try {
            // Example: 10 restorable remote objects, 7 of them already local, give toWrite of 3
            // and skipped of 7, so remoteTotal is 10.
            val (toWrite, skipped) = withContext(Dispatchers.IO) { compare(engine) }.also { plan = it }
            // Anything whose type is not VIDEO counts as a photo, including catalog rows typed by
            // name.
            _preview.value = RestorePreview(
                photosToWrite = toWrite.count { it.resourceType != VIDEO },
                videosToWrite = toWrite.count { it.resourceType == VIDEO },
                skipped = skipped,
                remoteTotal = toWrite.size + skipped,
                hasConvertibleIosFormats = OriginalContentStamp.isIosLibrary(toWrite.map(::nameOf)),
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not shown as a preview error.
            throw e
        } catch (e: Exception) {
            // This drops the counts of any earlier preview; the finally block then clears
            // isPreparing.
            _preview.value = RestorePreview(lastError = CloudStorageService.describe(e))
        } finally {
            _preview.update { it.copy(isPreparing = false) }
        }
    }

    suspend fun run(engine: StorageEngine, convertIosFormats: Boolean) {
        if (_progress.value.isRunning) return
        cancelRequested = false
        _progress.value = RestoreProgress(isRunning = true)
        // phase only moves away from cancelled in two cases: to done when the loop ends without a
        // cancel request, and to failed when planning throws.
        var phase = "cancelled"
        try {
            // A previewed plan is used as is, so the run restores exactly what the user saw;
            // clearing plan makes the next run compare again.
            val (items, skipped) = plan ?: withContext(Dispatchers.IO) { compare(engine) }
            plan = null
            // total includes skipped, so a finished run without cancellation has imported + failed
            // + skipped equal to total.
            _progress.value = RestoreProgress(
                isRunning = true,
                total = items.size + skipped,
                skipped = skipped,
                isIosLibrary = OriginalContentStamp.isIosLibrary(items.map(::nameOf)),
            )
            for (item in items) {
                if (cancelRequested) break
                _progress.update { it.copy(currentFilename = nameOf(item)) }
                try {
                    // Each item runs on IO; a failing item is counted and the loop goes on to the
                    // next one.
                    withContext(Dispatchers.IO) { restoreOne(engine, item, convertIosFormats) }
                    _progress.update { it.copy(imported = it.imported + 1) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // lastError keeps only the most recent failure's description.
                    _progress.update { it.copy(failed = it.failed + 1, lastError = CloudStorageService.describe(e)) }
                }
            }
            if (!cancelRequested) phase = "done"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            phase = "failed"
            _progress.update { it.copy(lastError = CloudStorageService.describe(e)) }
        } finally {
            // Runs on every exit, coroutine cancellation included, in which case phase stays
            // cancelled.
            _progress.update { it.copy(isRunning = false, phase = phase) }
        }
    }

    fun requestCancel() {
        cancelRequested = true
    }

    /** Restorable remote objects the phone lacks, and how many it already has. */
    private suspend fun compare(engine: StorageEngine): Pair<List<RestoreRemoteObject>, Int> {
        // Index rows come before catalog rows, and distinctBy keeps the first, so a catalog
        // duplicate never replaces an index row that has a filename, type and date. Case and
        // surrounding spaces are ignored: "AB12 " and "ab12" are one object.
        val restorable = (indexObjects(engine) + catalogObjects(engine))
            .filter { OriginalContentStamp.isRestorable(it.objectKey, it.contentMd5, it.role, it.originalFilename) }
            .distinctBy { it.contentMd5.trim().lowercase(Locale.US) }
        // Assets whose identity cannot be read are left out, so a matching remote object is
        // downloaded again.
        val local = media.loadAll().mapNotNull(::localIdentity).toSet()
        val toWrite = restorable.filter { OriginalContentStamp.needsDownload(it.contentMd5, local) }
        // The second value is how many restorable objects the phone already has.
        return toWrite to restorable.size - toWrite.size
    }

    /** Done resources of every device index on the target, this device's included. */
    private suspend fun indexObjects(engine: StorageEngine): List<RestoreRemoteObject> {
        // This device goes first, and distinct removes it if the candidates list it again, so each
        // index file is downloaded once.
        val devices = listOf(database.deviceId) + IndexSyncer(database).candidates(engine).map { it.deviceId }
        return devices.distinct().flatMap { id ->
            querySnapshot(
                engine,
                "index/$id/index.sqlite",
                "SELECT r.content_md5, r.object_key, r.resource_type, r.original_filename, r.local_identifier, a.creation_date\n" +
                    "FROM resources r LEFT JOIN assets a ON a.local_identifier = r.local_identifier\n" +
                    "WHERE r.state = ? AND r.content_md5 IS NOT NULL AND r.object_key IS NOT NULL",
                arrayOf(BackupResourceState.Done.raw),
            ) { c ->
                // creation_date holds seconds; the object keeps milliseconds for MediaStore.
                RestoreRemoteObject(
                    c.getString(0), c.getString(1), c.getInt(2), c.getString(3), null, c.getString(4),
                    if (c.isNull(5)) null else c.getLong(5) * 1000,
                )
            }
        }
    }

    /**
     * Catalog rows carry no local identifier and no creation date, so a restored catalog item gets
     * no DATE_TAKEN.
     */
    private suspend fun catalogObjects(engine: StorageEngine): List<RestoreRemoteObject> = querySnapshot(
        engine,
        "index/catalog.sqlite",
        "SELECT content_md5, object_key FROM uploaded_objects\nWHERE content_md5 IS NOT NULL AND object_key IS NOT NULL",
        null,
    ) { c ->
        // The catalog has no filename or type: both come from the key's last segment.
        val name = c.getString(1).substringAfterLast('/')
        // A name whose guessed content type is unknown counts as PHOTO.
        RestoreRemoteObject(c.getString(0), c.getString(1), if (isVideoName(name)) VIDEO else PHOTO, name, null, null, null)
    }

    /** Rows of a remote SQLite file; a target without that file gives none. */
    private suspend fun <T> querySnapshot(
        engine: StorageEngine,
        key: String,
        sql: String,
        args: Array<String>?,
        row: (Cursor) -> T,
    ): List<T> {
        // Each snapshot gets its own temp file, which the finally block deletes whether the
        // download, the open or the query fails.
        val temp = File.createTempFile("restore-index-", ".sqlite", app.cacheDir)
        try {
            try {
                engine.downloadToFile(key, temp.absolutePath, TransferOptions(), null, null)
            } catch (_: StorageException.NotFound) {
                // Only NotFound means no rows; other storage errors propagate and fail the preview
                // or the run.
                return emptyList()
            }
            // The file is opened read-only, and both the database and the cursor are closed before
            // the temp file is deleted.
            return SQLiteDatabase.openDatabase(temp.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery(sql, args).use { c -> buildList { while (c.moveToNext()) add(row(c)) } }
            }
        } finally {
            temp.delete()
        }
    }

    /**
     * The md5 the backup index holds for the asset; otherwise the file's own: the stamp of an
     * earlier restore, or the md5 of its bytes.
     */
    private fun localIdentity(asset: MediaAsset): String? {
        // An md5 recorded in the backup index wins and needs no file read; it is returned
        // lowercased.
        database.contentMd5ForLocalId(asset.localIdentifier)?.let { return it.lowercase(Locale.US) }
        // The copy keeps the asset's extension, or bin when none is found.
        val ext = OriginalContentStamp.extensionOf(asset.displayName) ?: "bin"
        val temp = File.createTempFile("restore-local-", ".$ext", app.cacheDir)
        return try {
            // A null stream from the resolver gives the asset no identity; the temp file is still
            // deleted.
            app.contentResolver.openInputStream(asset.uri)?.use { input -> temp.outputStream().use { input.copyTo(it) } }
                ?: return null
            // The copy is hashed, and preferredContentMd5 chooses between that hash and any stamp
            // an earlier restore wrote; the first of its pair is used.
            OriginalContentStamp.preferredContentMd5(temp, fileMd5(temp)).first
        } catch (_: Exception) {
            // Any read failure only leaves this asset out of the local set.
            null
        } finally {
            temp.delete()
        }
    }

    /**
     * Both temp files are deleted in finally, even when the download, transcode, stamp or insert
     * fails.
     */
    private suspend fun restoreOne(engine: StorageEngine, item: RestoreRemoteObject, convertIosFormats: Boolean) {
        val name = nameOf(item)
        val source = File.createTempFile("restore-", "." + (OriginalContentStamp.extensionOf(name) ?: "bin"), app.cacheDir)
        // output stays the source file unless a transcode writes a sibling, in which case both are
        // deleted afterwards.
        var output = source
        try {
            engine.downloadToFile(item.objectKey, source.absolutePath, TransferOptions(), null, null)
            var displayName = name
            if (OriginalContentStamp.needsTranscode(name, convertIosFormats)) {
                // Only mov goes to mp4; every other name needsTranscode accepts goes to jpg.
                // Example: clip.mov becomes a cache file ending in .mp4, shown as clip.mp4.
                val mov = OriginalContentStamp.extensionOf(name) == "mov"
                val ext = if (mov) "mp4" else "jpg"
                output = File(source.path.substringBeforeLast('.') + ".$ext")
                if (mov) {
                    transcodeMovToMp4(source.absolutePath, output.absolutePath, TranscodeOptions(), null, null)
                } else {
                    transcodeHeicToJpg(source.absolutePath, output.absolutePath, TranscodeOptions(), null, null)
                }
                displayName = name.substringBeforeLast('.') + ".$ext"
            }
            // Only JPEG and MP4 carry a stamp; other files keep the original bytes, and so its md5.
            when (OriginalContentStamp.extensionOf(output.name)) {
                "jpg", "jpeg" -> OriginalContentStamp.writeToJpeg(output, item.contentMd5)
                "mp4", "m4v" -> OriginalContentStamp.writeToMp4(output, item.contentMd5)
            }
            // The video flag comes from the remote resource type, not from the file written; a
            // null creationDate leaves DATE_TAKEN unset.
            insert(output, displayName, item.resourceType == VIDEO, item.creationDate)
        } finally {
            source.delete()
            output.delete()
        }
    }

    /**
     * Inserts a pending row under Pictures or Movies, copies the bytes, then clears IS_PENDING.
     * Any failure after the insert deletes the row, so no empty entry is left, and rethrows.
     */
    private fun insert(file: File, displayName: String, video: Boolean, takenMillis: Long?) {
        val resolver = app.contentResolver
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            // If the name's guessed type is null, the type becomes image/ or video/ followed by
            // extensionOf's result for the display name.
            put(
                MediaStore.MediaColumns.MIME_TYPE,
                URLConnection.guessContentTypeFromName(displayName)
                    ?: ((if (video) "video/" else "image/") + OriginalContentStamp.extensionOf(displayName)),
            )
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
            takenMillis?.let { put(MediaStore.MediaColumns.DATE_TAKEN, it) }
            // Hidden from other apps until the bytes are written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // A null uri fails before any row exists, so there is nothing to delete.
        val uri = resolver.insert(collection, values) ?: error("MediaStore insert failed")
        try {
            resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                ?: error("cannot open $uri")
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
    }

    /**
     * Uses the indexed filename when it is present and not blank, otherwise the key's last path
     * segment.
     */
    private fun nameOf(item: RestoreRemoteObject): String =
        item.originalFilename?.takeIf { it.isNotBlank() } ?: item.objectKey.substringAfterLast('/')

    /**
     * Only a guessed type starting with video/ counts; an unknown name is not a video.
     */
    private fun isVideoName(name: String) = URLConnection.guessContentTypeFromName(name)?.startsWith("video/") == true

    /**
     * Values of the index's resource_type column; insert and the preview treat every value other
     * than VIDEO as a photo.
     */
    internal companion object {
        // The resource types BackupCoordinator gives photos and videos.
        const val PHOTO = 1
        const val VIDEO = 2
    }
}
