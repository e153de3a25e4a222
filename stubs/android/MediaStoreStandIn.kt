// Stands in for the phone's media store (the MediaProvider behind authority "media"), which
// Robolectric lacks: one row per image or video file under a folder, kept in an in-memory SQLite
// table so that projection, selection, arguments and sort order are evaluated as SQL, as on a phone.
// A video's width, height and duration are read with ffprobe (Debian's ffmpeg package).
// The consent dialogs behind MediaStore.createFavoriteRequest/createDeleteRequest answer "allow"
// when their PendingIntent is sent.
package net.norvezo.photos.stubs

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandIn(private val root: File) : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private var requests = 0

    private class Row(val id: Long, val file: File, val mime: String)

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, " +
                "mime_type TEXT, media_type INTEGER, date_added INTEGER, datetaken INTEGER, date_modified INTEGER, " +
                "_size INTEGER, width INTEGER, height INTEGER, duration INTEGER DEFAULT 0, bucket_id INTEGER, " +
                "bucket_display_name TEXT, is_favorite INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0, relative_path TEXT)",
        )
        root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { f ->
            val mime = mimeOf(f.name)?.takeIf { it.startsWith("image/") || it.startsWith("video/") } ?: return@forEach
            db.insert("files", null, scan(f, mime).apply {
                put("_display_name", f.name)
                put("mime_type", mime)
                put("date_added", f.lastModified() / 1000)
                put("datetaken", f.lastModified())
                put("relative_path", f.parentFile!!.relativeTo(root).path.let { if (it.isEmpty()) "" else "$it/" })
            })
        }
        context!!.registerReceiver(consent, IntentFilter(ACTION_CONSENT), Context.RECEIVER_NOT_EXPORTED)
        return true
    }

    /** The columns a media scan takes from the file itself. */
    private fun scan(f: File, mime: String) = ContentValues().apply {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        if (mime.startsWith("image/")) f.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
        put("_data", f.path)
        put("media_type", if (mime.startsWith("video/")) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
        put("date_modified", f.lastModified() / 1000)
        put("_size", f.length())
        put("width", bounds.outWidth.coerceAtLeast(0))
        put("height", bounds.outHeight.coerceAtLeast(0))
        put("bucket_id", f.parentFile!!.absolutePath.lowercase().hashCode())
        put("bucket_display_name", f.parentFile!!.name)
        if (mime.startsWith("video/")) probe(f)?.let {
            put("width", it.getValue("width").toInt())
            put("height", it.getValue("height").toInt())
            put("duration", (it.getValue("duration") * 1000).toLong())
        }
    }

    /** A video's width, height and duration (seconds) as ffprobe reads them; null when it cannot read the file. */
    private fun probe(f: File): Map<String, Double>? = runCatching {
        val ffprobe = ProcessBuilder(
            "ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height:format=duration", "-of", "default=nw=1", f.path,
        ).start()
        val lines = ffprobe.inputStream.bufferedReader().readLines()
        check(ffprobe.waitFor() == 0)
        lines.associate { it.substringBefore('=') to it.substringAfter('=').toDouble() }
    }.getOrNull()

    /** content://media/<volume>/{images/media,video/media,file}[/<id>] as a WHERE clause, then the caller's. */
    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<String>> {
        val parts = mutableListOf<String>()
        val values = mutableListOf<String>()
        when (uri.pathSegments.getOrNull(1)) {
            "images" -> parts += "media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}"
            "video" -> parts += "media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
        }
        uri.lastPathSegment?.toLongOrNull()?.let { parts += "_id = ?"; values += it.toString() }
        if (!selection.isNullOrBlank()) {
            parts += "($selection)"
            values += args.orEmpty()
        }
        return parts.joinToString(" AND ").ifEmpty { null } to values.toTypedArray()
    }

    private fun rows(uri: Uri, selection: String?, args: Array<out String>?): List<Row> {
        val (w, a) = where(uri, selection, args)
        return db.query("files", arrayOf("_id", "_data", "mime_type"), w, a, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) Row(c.getLong(0), File(c.getString(1)), c.getString(2)) else null }.toList()
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (w, a) = where(uri, selection, selectionArgs)
        return db.query("files", projection, w, a, null, null, sortOrder)
    }

    override fun getType(uri: Uri): String? = rows(uri, null, null).singleOrNull()?.mime

    /** A new, empty file under RELATIVE_PATH (Pictures or Movies when none is given). */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: return null)
        val name = v.getAsString("_display_name") ?: return null
        val mime = v.getAsString("mime_type") ?: mimeOf(name) ?: return null
        val dir = v.getAsString("relative_path")?.trim('/')
            ?: if (mime.startsWith("video/")) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        val f = uniqueFile(File(root, dir).apply { mkdirs() }, name).apply { createNewFile() }
        v.putAll(scan(f, mime))
        v.put("_display_name", f.name)
        v.put("mime_type", mime)
        v.put("relative_path", "$dir/")
        v.put("date_added", System.currentTimeMillis() / 1000)
        val id = db.insertOrThrow("files", null, v)
        notify(uri)
        return ContentUris.withAppendedId(uri, id)
    }

    /** Updates the rows and rescans their files, which may have been written since the insert. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val rows = rows(uri, selection, selectionArgs)
        rows.forEach { r ->
            val v = ContentValues(values ?: ContentValues()).apply { putAll(scan(r.file, r.mime)) }
            db.update("files", v, "_id = ?", arrayOf(r.id.toString()))
        }
        if (rows.isNotEmpty()) notify(uri)
        return rows.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val rows = rows(uri, selection, selectionArgs)
        rows.forEach { r ->
            r.file.delete()
            db.delete("files", "_id = ?", arrayOf(r.id.toString()))
        }
        if (rows.isNotEmpty()) notify(uri)
        return rows.size
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows(uri, null, null).singleOrNull() ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    /** MediaStore.createFavoriteRequest/createDeleteRequest: a PendingIntent standing for the consent dialog. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != MediaStore.CREATE_FAVORITE_REQUEST_CALL && method != MediaStore.CREATE_DELETE_REQUEST_CALL) {
            return super.call(method, arg, extras)
        }
        val clip = extras!!.getParcelable(MediaStore.EXTRA_CLIP_DATA, ClipData::class.java)!!
        val intent = Intent(ACTION_CONSENT).setPackage(context!!.packageName)
            .putParcelableArrayListExtra("uris", ArrayList((0 until clip.itemCount).map { clip.getItemAt(it).uri }))
            .putExtra("values", extras.getParcelable(MediaStore.EXTRA_CONTENT_VALUES, ContentValues::class.java))
        val pending = PendingIntent.getBroadcast(context, requests++, intent, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable(MediaStore.EXTRA_RESULT, pending) }
    }

    private val consent = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val values = intent.getParcelableExtra("values", ContentValues::class.java)
            intent.getParcelableArrayListExtra("uris", Uri::class.java)!!.forEach {
                if (values != null) update(it, values, null, null) else delete(it, null, null)
            }
        }
    }

    private fun notify(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    private companion object {
        const val ACTION_CONSENT = "net.norvezo.photos.stubs.MEDIA_CONSENT"
    }
}
