// Registers the stand-ins for the phone's providers (MediaStoreStandIn, UsbDocumentsStandIn) with
// Robolectric's content resolver, for tests and the start.
package net.norvezo.photos.stubs

import android.Manifest
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.provider.MediaStore
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ContentProviderController

object PhoneProviders {
    /** Serves [dir] as the media store, after copying [seed] into it when given. */
    fun mediaStore(dir: File, seed: File? = null): MediaStoreStandIn {
        copy(seed, dir)
        return ContentProviderController.of(MediaStoreStandIn(dir))
            .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY }).get()
    }

    /** Serves [dir] as a USB drive; returns the tree URI that picking its root would hand back. */
    fun usbDrive(dir: File): Uri {
        dir.mkdirs()
        // DocumentsProvider.attachInfo insists on an exported provider guarded by MANAGE_DOCUMENTS.
        val documents = UsbDocumentsStandIn(dir)
        documents.attachInfo(
            RuntimeEnvironment.getApplication(),
            ProviderInfo().apply {
                authority = UsbDocumentsStandIn.AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            },
        )
        ContentProviderController.of(BundleQuery(documents)).create(UsbDocumentsStandIn.AUTHORITY)
        return DocumentsContract.buildTreeDocumentUri(UsbDocumentsStandIn.AUTHORITY, "${UsbDocumentsStandIn.ROOT_ID}:")
    }

    /** Copies keeping modification times, which the media store takes for capture times. */
    private fun copy(from: File?, to: File) {
        from?.walkTopDown()?.forEach { f ->
            val target = File(to, f.relativeTo(from).path)
            if (f.isDirectory) target.mkdirs() else f.copyTo(target, overwrite = true)
            target.setLastModified(f.lastModified())
        }
        to.mkdirs()
    }
}

/**
 * Robolectric hands ContentResolver.query(uri, projection, selection, args, sort) to the provider as
 * is, where a phone passes those arguments as a Bundle; DocumentsProvider takes only the Bundle form.
 */
private class BundleQuery(private val documents: DocumentsProvider) : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? =
        documents.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)

    override fun call(method: String, arg: String?, extras: Bundle?) = documents.call(method, arg, extras)

    override fun openFile(uri: Uri, mode: String) = documents.openFile(uri, mode)

    override fun getType(uri: Uri) = documents.getType(uri)

    override fun insert(uri: Uri, values: ContentValues?) = documents.insert(uri, values)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        documents.update(uri, values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = documents.delete(uri, selection, selectionArgs)
}

private val MIME_TYPES = mapOf(
    "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
    "webp" to "image/webp", "heic" to "image/heic", "heif" to "image/heif", "mp4" to "video/mp4",
    "mov" to "video/quicktime", "3gp" to "video/3gpp", "webm" to "video/webm", "json" to "application/json",
)

internal fun mimeOf(name: String): String? = MIME_TYPES[name.substringAfterLast('.', "").lowercase()]

/** [name] in [dir], or "name (1).ext", "name (2).ext"... when taken, as both providers name copies. */
internal fun uniqueFile(dir: File, name: String): File {
    val base = name.substringBeforeLast('.')
    val ext = name.substring(base.length)
    return generateSequence(0) { it + 1 }.map { File(dir, if (it == 0) name else "$base ($it)$ext") }.first { !it.exists() }
}
