/*
 * OkHttp request body that streams a file from disk into the sink. After each read it reports the
 * cumulative bytes sent to a storage ProgressListener, using the file length as the total.
 */
package net.norvezo.photos.core.backup

import com.tellerel.storage.ProgressListener
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

class PresignedRequestBody(
    private val mime: String,
    private val file: File,
    private val progress: ProgressListener,
) : RequestBody() {
    override fun contentType() = mime.toMediaTypeOrNull()
    override fun contentLength() = file.length()

    override fun writeTo(sink: BufferedSink) {
        file.source().use { src ->
            val buf = Buffer()
            var sent = 0L
            var n: Long
            // Asks for up to 256 KiB per read, and a read may return fewer bytes. A return of -1
            // ends the loop, so an empty file writes nothing and reports no progress.
            while (src.read(buf, 256 * 1024).also { n = it } != -1L) {
                sink.write(buf, n)
                sent += n
                progress.onProgress(sent.toULong(), file.length().toULong())
            }
        }
    }
}
