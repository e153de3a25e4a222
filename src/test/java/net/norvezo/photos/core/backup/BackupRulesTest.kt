/*
 * Checks backup and restore rules that need no app container. Objects are named by
 * AssetExporter.objectKey, OriginalContentStamp decides restore questions, and content stamps are
 * written into JPEG and MP4 files and read back. Test files come from file, which joins byte parts
 * into a temporary file. MP4s are built with box, and topBoxes checks that a rewritten file still
 * splits exactly into whole top-level boxes. The companion's MD5, MD5_2, MARCH_2023 and box are
 * also used by BackupJobsTest.
 */
package net.norvezo.photos.core.backup

import android.app.Application
import java.io.File
import java.nio.ByteBuffer
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs with a plain Application, so no app container is built.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Writes the parts to the file in order, one after another.
     */
    private fun file(name: String, vararg parts: ByteArray) =
        File(tmp.root, name).apply { writeBytes(parts.fold(ByteArray(0), ByteArray::plus)) }

    @Test
    fun objectKeyLayout() {
        // Defaults: type 1, dated MARCH_2023, with the lower-case MD5.
        fun key(name: String?, type: Int = 1, date: Long? = MARCH_2023, md5: String = MD5) =
            AssetExporter.objectKey(date, name, type, md5)
        // An upper-case MD5 is written in lower case in the key; a name with an extension is kept
        // as it is.
        assertEquals("media/2023/03/$MD5/IMG_0001.HEIC", key("IMG_0001.HEIC", md5 = MD5.uppercase()))
        // "/" and ":" in a name each become "_", so "a/b:c.d.jpg" stays one path segment.
        assertEquals("media/2023/03/$MD5/a_b_c.d.jpg", key("a/b:c.d.jpg"))
        // A name without an extension gets ".t" followed by the type.
        assertEquals("media/2023/03/$MD5/README.t2", key("README", type = 2))
        // A leading dot does not count as an extension, so ".nomedia" also gets ".t1".
        assertEquals("media/2023/03/$MD5/.nomedia.t1", key(".nomedia"))
        // A null or empty name becomes "resource-" plus the type, followed by the same ".t"
        // suffix.
        assertEquals("media/2023/03/$MD5/resource-2.t2", key(null, type = 2))
        assertEquals("media/2023/03/$MD5/resource-1.t1", key(""))
        // A date of 0 falls back to the current month.
        val now = Calendar.getInstance()
        val thisMonth = "media/%04d/%02d/$MD5/".format(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1)
        assertTrue(key("a.jpg", date = 0L).startsWith(thisMonth))
        // A phone set to a language with other digits names its objects as every other phone does.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            assertEquals("media/2023/03/$MD5/a.jpg", key("a.jpg"))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun restoreDecisions() {
        val key = "media/2023/03/$MD5/IMG_1.JPG"
        // A role of null, "primary" or "paired" is accepted, with spaces trimmed and case ignored;
        // "thumbnail" is not.
        assertTrue(OriginalContentStamp.isRestorable(key, MD5, "primary"))
        assertTrue(OriginalContentStamp.isRestorable(key, " ${MD5.uppercase()} ", null))
        assertTrue(OriginalContentStamp.isRestorable(key, MD5, " Paired "))
        assertFalse(OriginalContentStamp.isRestorable(key, MD5, "thumbnail"))
        // A blank or null key, a key under degraded/, and a null or 31-character MD5 are all
        // rejected.
        assertFalse(OriginalContentStamp.isRestorable(" ", MD5, "primary"))
        assertFalse(OriginalContentStamp.isRestorable(null, MD5, null))
        assertFalse(OriginalContentStamp.isRestorable("degraded/$key", MD5, null))
        assertFalse(OriginalContentStamp.isRestorable(key, " ${MD5.drop(1)} ", null))
        assertFalse(OriginalContentStamp.isRestorable(key, null, null))

        // False when the trimmed MD5 is already present, ignoring case. True for a different MD5.
        // False for a malformed one.
        assertFalse(OriginalContentStamp.needsDownload(" ${MD5.uppercase()}", setOf(MD5)))
        assertTrue(OriginalContentStamp.needsDownload(MD5_2, setOf(MD5)))
        assertFalse(OriginalContentStamp.needsDownload(MD5_2.drop(1), setOf(MD5)))

        // Only a HEIC or MOV extension with conversion turned on needs a transcode. A bare "heic"
        // has no extension.
        assertTrue(OriginalContentStamp.needsTranscode("IMG_1.HEIC", true))
        assertTrue(OriginalContentStamp.needsTranscode(" clip.mov ", true))
        assertFalse(OriginalContentStamp.needsTranscode("IMG_1.HEIC", false))
        assertFalse(OriginalContentStamp.needsTranscode("IMG_1.jpg", true))
        assertFalse(OriginalContentStamp.needsTranscode("heic", true))

        // Any HEIF name makes the library count as iOS; "mov" and "heic." have no such extension.
        assertTrue(OriginalContentStamp.isIosLibrary(listOf("a.jpg", "b.HEIF")))
        assertFalse(OriginalContentStamp.isIosLibrary(listOf("a.jpg", "b.mp4", "mov", "heic.")))
    }

    @Test
    fun jpegStampRoundTrip() {
        val jpg = file("p.jpg", JPEG)
        // Without a stamp, the given MD5 comes back in lower case, paired with false.
        assertEquals(MD5_2 to false, OriginalContentStamp.preferredContentMd5(jpg, MD5_2.uppercase()))
        OriginalContentStamp.writeToJpeg(jpg, MD5.uppercase())
        assertEquals(MD5, OriginalContentStamp.readFromFile(jpg))
        // Once stamped, the stamp wins over the given MD5 and the flag is true.
        assertEquals(MD5 to true, OriginalContentStamp.preferredContentMd5(jpg, MD5_2))
        // Only jpg/jpeg names are read as JPEG; a broken one has no stamp.
        assertNull(OriginalContentStamp.readFromFile(jpg.copyTo(File(tmp.root, "p.png"))))
        assertNull(OriginalContentStamp.readFromFile(file("bad.jpeg", "not a jpeg".toByteArray())))
    }

    @Test
    fun mp4CommentRoundTrips() {
        val ftyp = box("ftyp", "isom".toByteArray(), ByteArray(4))
        // size field 1 with the real size in a 64-bit field: 4 + 4 + 8 header bytes plus 6 zero
        // bytes make 22.
        val mdat = ByteBuffer.allocate(22).putInt(1).put("mdat".toByteArray()).putLong(22).array() // 64-bit size
        val mvhd = box("mvhd", ByteArray(12))
        val trak = box("trak", box("tkhd", ByteArray(8)))

        // moov without udta gets one; a same-size stamp is replaced in place; a longer comment grows udta and moov.
        val a = file("a.mp4", ftyp, mdat, box("moov", mvhd, trak))
        OriginalContentStamp.writeToMp4(a, MD5.uppercase())
        assertEquals(MD5, OriginalContentStamp.readFromFile(a))
        // The same-length MD5_2 replaces the stamp in place, so the file's length does not change.
        val size = a.length()
        OriginalContentStamp.writeToMp4(a, MD5_2)
        assertEquals(MD5_2 to true, OriginalContentStamp.preferredContentMd5(a, MD5))
        assertEquals(size, a.length())
        // The longer comment contains "©", and the file must still split into ftyp, mdat and moov
        // in that order.
        Mp4CommentWriter.writeComment(a, "a longer comment, © 2023")
        assertEquals("a longer comment, © 2023", Mp4CommentWriter.readComment(a))
        assertEquals(listOf("ftyp", "mdat", "moov"), topBoxes(a))

        // udta without a comment, with boxes after it inside moov and after moov.
        val b = file("b.mp4", ftyp, box("moov", mvhd, box("udta", box("\u00A9nam", "x".toByteArray())), trak), mdat)
        OriginalContentStamp.writeToMp4(b, MD5)
        assertEquals(MD5, OriginalContentStamp.readFromFile(b))
        assertEquals(listOf("ftyp", "moov", "mdat"), topBoxes(b))

        // No moov at all: one is appended.
        val c = file("c.m4v", ftyp, mdat)
        OriginalContentStamp.writeToMp4(c, MD5)
        assertEquals(MD5, OriginalContentStamp.readFromFile(c))
        assertEquals(listOf("ftyp", "mdat", "moov"), topBoxes(c))

        // A stamp that another writer left in moov/udta/meta.
        val d = file("d.mp4", ftyp, box("moov", box("udta", box("meta", ByteArray(4), OriginalContentStamp.format(MD5).toByteArray()))))
        assertEquals(MD5, OriginalContentStamp.readFromFile(d))
    }

    /** Top-level box types; throws unless the sizes tile the file exactly. */
    private fun topBoxes(f: File): List<String> {
        // Reads a 32-bit size and a 4-character type. A size of 1 means a 64-bit size follows the
        // type. The position then jumps to start plus size, and setting it past the end throws.
        // For example, the mdat above starts at s, reads size 1, then 22, and the next box starts
        // at s + 22.
        val buf = ByteBuffer.wrap(f.readBytes())
        val types = mutableListOf<String>()
        while (buf.hasRemaining()) {
            val start = buf.position()
            val size = buf.int.toLong()
            types += String(ByteArray(4).also { buf.get(it) }, Charsets.ISO_8859_1)
            buf.position((start + if (size == 1L) buf.long else size).toInt())
        }
        return types
    }

    companion object {
        /**
         * Two lower-case 32-digit hex MD5s; MD5_2 is MD5 reversed.
         */
        const val MD5 = "0123456789abcdef0123456789abcdef"
        const val MD5_2 = "fedcba9876543210fedcba9876543210"
        const val MARCH_2023 = 1678881600000L // 2023-03-15T12:00Z: March 2023 in every time zone

        /** An MP4 box: size, type, then [parts]. */
        fun box(type: String, vararg parts: ByteArray): ByteArray {
            // The size counts the 8-byte header. The type is written in ISO-8859-1, so "©nam"
            // stays 4 bytes. For example, box("ftyp", "isom", 4 zero bytes) makes 16 bytes.
            val body = parts.fold(ByteArray(0), ByteArray::plus)
            return ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray(Charsets.ISO_8859_1)).put(body).array()
        }

        /** SOI, a JFIF APP0, a one-component SOS with two bytes of scan data, EOI. */
        val JPEG = intArrayOf(
            0xFF, 0xD8, 0xFF, 0xE0, 0x00, 0x10, 0x4A, 0x46, 0x49, 0x46, 0x00, 0x01, 0x01, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00,
            0xFF, 0xDA, 0x00, 0x08, 0x01, 0x01, 0x00, 0x00, 0x3F, 0x00, 0x00, 0x00, 0xFF, 0xD9,
        ).map { it.toByte() }.toByteArray()
    }
}
