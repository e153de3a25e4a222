// Registers the stand-ins for the phone's providers (MediaStoreStandIn, UsbDocumentsStandIn) with
// Robolectric's content resolver, for tests and the start.
package net.norvezo.photos.stubs

import android.Manifest
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import org.robolectric.android.controller.ContentProviderController

object PhoneProviders {
    /** Serves [dir] as the media store, after copying [seed] into it when given. */
    fun mediaStore(dir: File, seed: File? = null): MediaStoreStandIn {
        seed?.copyRecursively(dir, overwrite = true)
        dir.mkdirs()
        return ContentProviderController.of(MediaStoreStandIn(dir))
            .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY }).get()
    }

    /** Serves [dir] as a USB drive; returns the tree URI that picking its root would hand back. */
    fun usbDrive(dir: File, seed: File? = null): Uri {
        seed?.copyRecursively(dir, overwrite = true)
        dir.mkdirs()
        // DocumentsProvider.attachInfo insists on an exported provider guarded by MANAGE_DOCUMENTS.
        ContentProviderController.of(UsbDocumentsStandIn(dir)).create(
            ProviderInfo().apply {
                authority = UsbDocumentsStandIn.AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            },
        )
        return DocumentsContract.buildTreeDocumentUri(UsbDocumentsStandIn.AUTHORITY, "${UsbDocumentsStandIn.ROOT_ID}:")
    }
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
