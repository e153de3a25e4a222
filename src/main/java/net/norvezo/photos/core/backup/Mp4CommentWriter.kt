/*
 * Reads and writes a text comment stored as a ©cmt box inside an MP4/QuickTime box tree. Reading
 * walks the file through RandomAccessFile and searches depth-first into moov, udta and meta
 * containers. When udta exists but holds no comment, reading falls back to a text stamp in meta.
 * Writing loads the whole file into memory and splices in a new ©cmt box, either replacing the old
 * one, appending it to udta, or adding a fresh udta at the end of moov. It then patches the
 * changed size fields and shifts the stco/co64 chunk offsets that point past the old end of moov.
 */
package net.norvezo.photos.core.backup

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * Minimal MP4/MOV metadata writer: reads or sets the `©cmt` comment under `moov/udta`.
 * Files without a moov box get a new moov box appended at the end.
 */
object Mp4CommentWriter {
    private val UTF8 = Charset.forName("UTF-8")

    /**
     * Returns null when there is no moov, or no udta under it. The meta fallback is reached only
     * when udta exists but no ©cmt box is found anywhere under it.
     */
    fun readComment(file: File): String? {
        RandomAccessFile(file, "r").use { raf ->
            val moov = findBox(raf, 0L, raf.length(), "moov") ?: return null
            val udta = findBox(raf, moov.dataStart, moov.end, "udta") ?: return null
            val cmt = findBox(raf, udta.dataStart, udta.end, "\u00a9cmt")
                ?: findBox(raf, udta.dataStart, udta.end, "\u00A9cmt")
            if (cmt != null) {
                raf.seek(cmt.dataStart)
                // The payload runs from just past the box header to the box end, and a negative
                // span is clamped to an empty array.
                val payloadLen = (cmt.end - cmt.dataStart).toInt().coerceAtLeast(0)
                val payload = ByteArray(payloadLen)
                raf.readFully(payload)
                return decodeCmtPayload(payload)
            }
            // Fallback: look for the comment in the meta box.
            return readMdta(raf, moov)
        }
    }

    /**
     * The whole file is held in memory, and the file is then rewritten in full with the edited
     * bytes.
     */
    fun writeComment(file: File, comment: String) {
        val data = file.readBytes()
        val out = insertOrReplaceComment(data, comment)
        file.writeBytes(out)
    }

    private fun insertOrReplaceComment(input: ByteArray, comment: String): ByteArray {
        // Both searches start at moov's payload, and findBoxIn may descend into nested containers,
        // so udta can be found below a meta box as well as directly under moov.
        val moov = findBoxIn(input, 0, input.size, "moov") ?: return appendUdtaFile(input, comment)
        val udta = findBoxIn(input, moov.dataStart, moov.end, "udta")
        val cmtPayload = encodeCmtPayload(comment)
        val cmtBox = makeBox("\u00A9cmt", cmtPayload)

        val out = if (udta != null) {
            val existing = findBoxIn(input, udta.dataStart, udta.end, "\u00a9cmt")
                ?: findBoxIn(input, udta.dataStart, udta.end, "\u00A9cmt")
            if (existing != null) {
                // Example: an old 20-byte ©cmt replaced by a 14-byte one gives a delta of -6,
                // which is applied to both udta's and moov's size fields.
                val tmp = replaceRange(input, existing.start, existing.end, cmtBox)
                resizeAncestorSizes(tmp, moov.start, udta.start, cmtBox.size - (existing.end - existing.start))
            } else {
                // With no existing comment, the box goes at the end of udta's payload, so every
                // sibling inside udta keeps its offset relative to udta.
                val tmp = insertAt(input, udta.end, cmtBox)
                resizeAncestorSizes(tmp, moov.start, udta.start, cmtBox.size)
            }
        } else {
            val udtaBox = makeBox("udta", cmtBox)
            // The new udta becomes moov's last child, so only moov's size field needs to grow.
            val tmp = insertAt(input, moov.end, udtaBox)
            resizeBoxSize(tmp, moov.start, udtaBox.size)
        }
        // Every edit lies inside moov, so media data after moov moves by the size change.
        val delta = out.size - input.size
        // The scan covers moov's children up to moov's new end. Only offsets at or past the old
        // moov end move. Example: with moov ending at 2000 and a delta of +14, a chunk at 2100
        // becomes 2114, while an mdat chunk at 40 before moov is unchanged.
        shiftChunkOffsets(out, moov.dataStart, moov.end + delta, moov.end, delta)
        return out
    }

    private fun appendUdtaFile(input: ByteArray, comment: String): ByteArray {
        val cmtBox = makeBox("\u00A9cmt", encodeCmtPayload(comment))
        val udtaBox = makeBox("udta", cmtBox)
        val moovBox = makeBox("moov", udtaBox)
        // Existing bytes, including any media, are left at their offsets, so no chunk offsets need
        // patching here.
        return input + moovBox
    }

    private fun encodeCmtPayload(comment: String): ByteArray {
        val text = comment.toByteArray(UTF8)
        // Payload layout (QuickTime text): 2-byte big-endian text length, a 2-byte language code
        // (0x15c7 packs "eng"), then the UTF-8 text. Example: "hi" gives a 6-byte payload and a
        // 14-byte ©cmt box.
        val buf = ByteBuffer.allocate(4 + text.size).order(ByteOrder.BIG_ENDIAN)
        buf.putShort(text.size.toShort())
        buf.putShort(0x15c7)
        buf.put(text)
        return buf.array()
    }

    private fun decodeCmtPayload(payload: ByteArray): String {
        if (payload.size < 4) return String(payload, UTF8)
        // Masking with 0xffff reads the prefix as unsigned, so a length such as 40000 is not seen
        // as negative.
        val len = ByteBuffer.wrap(payload, 0, 2).order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xffff
        // A length prefix that is zero or longer than the payload is ignored, and the whole
        // payload is decoded as text.
        if (len > 0 && 4 + len <= payload.size) {
            // Example: payload 00 03 xx xx 61 62 63 gives len 3, and 4 + 3 = 7 fits, so the result
            // is "abc".
            return String(payload, 4, len, UTF8)
        }
        return String(payload, UTF8)
    }

    /** Reads the raw meta box under moov and parses it with [OriginalContentStamp]. */
    private fun readMdta(raf: RandomAccessFile, moov: BoxPosL): String? {
        val meta = findBox(raf, moov.dataStart, moov.end, "meta") ?: return null
        raf.seek(meta.dataStart)
        val metaBytes = ByteArray((meta.end - meta.dataStart).toInt().coerceAtLeast(0))
        raf.readFully(metaBytes)
        val metaText = String(metaBytes, UTF8)
        // Yields null when the meta bytes do not parse, and otherwise gives the formatted stamp as
        // the comment text.
        return OriginalContentStamp.parse(metaText)?.let(OriginalContentStamp::format)
    }

    private fun findBoxIn(
        data: ByteArray,
        start: Int,
        end: Int,
        type: String,
    ): BoxPos? {
        var pos = start
        while (pos + 8 <= end) {
            // The size is read as a signed big-endian int, so sizes above Int.MAX_VALUE come out
            // negative and end the scan at the bounds check below.
            val sz = ByteBuffer.wrap(data, pos, 4).order(ByteOrder.BIG_ENDIAN).int
            // ISO-8859-1 maps each byte to exactly one char, so the byte 0xA9 becomes U+00A9 and
            // matches the "©cmt" literal.
            val t = String(data, pos + 4, 4, Charsets.ISO_8859_1)
            // Size 1: a 64-bit size follows the type; size 0: the box runs to the end.
            val boxEnd = when (sz) {
                1 -> if (pos + 16 <= end) {
                    (pos + ByteBuffer.wrap(data, pos + 8, 8).order(ByteOrder.BIG_ENDIAN).long)
                        .toInt()
                } else {
                    pos + sz
                }
                0 -> end
                else -> pos + sz
            }
            // A size that does not move forward, or that runs past the enclosing range, stops the
            // scan at this level.
            if (boxEnd <= pos || boxEnd > end) break
            // The payload starts past the 8-byte header, or past the 16-byte header when a 64-bit
            // size is present.
            val pl = if (sz == 1) pos + 16 else pos + 8
            if (t == type || (type == "\u00A9cmt" && t == "\u00A9cmt")) {
                return BoxPos(pos, pl, boxEnd, t)
            }
            when (t) {
                "meta", "moov", "udta" -> {
                    // The search is depth-first: a match inside a container is returned before the
                    // container's later siblings are checked, and a miss carries on with the next
                    // sibling.
                    findBoxIn(data, pl, boxEnd, type)?.let { return it }
                }
            }
            pos = boxEnd
        }
        return null
    }

    private fun findBox(raf: RandomAccessFile, start: Long, end: Long, type: String): BoxPosL? {
        var pos = start
        while (pos + 8 <= end) {
            raf.seek(pos)
            val sz = raf.readInt()
            val tb = ByteArray(4)
            raf.readFully(tb)
            val t = String(tb, Charsets.ISO_8859_1)
            val boxEnd = when (sz) {
                // The read position is already past the type, so this reads the 64-bit size that
                // follows it.
                1 -> pos + raf.readLong()
                0 -> end
                else -> pos + sz
            }
            if (boxEnd <= pos || boxEnd > end) break
            val pl = when (sz) {
                1 -> pos + 16
                else -> pos + 8
            }
            if (t == type || (type == "\u00A9cmt" && t == "\u00A9cmt")) {
                return BoxPosL(pos, pl, boxEnd, t)
            }
            when (t) {
                "meta", "moov", "udta" -> {
                    findBox(raf, pl, boxEnd, type)?.let { return it }
                }
            }
            pos = boxEnd
        }
        return null
    }

    private fun makeBox(type: String, payload: ByteArray): ByteArray {
        val size = 8 + payload.size
        val buf = ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN)
        buf.putInt(size)
        // ISO-8859-1 keeps "©cmt" at 4 bytes, whereas UTF-8 would encode © as 2 bytes and break
        // the 8-byte header.
        buf.put(type.toByteArray(Charsets.ISO_8859_1))
        buf.put(payload)
        return buf.array()
    }

    private fun insertAt(data: ByteArray, at: Int, chunk: ByteArray): ByteArray {
        val out = ByteArray(data.size + chunk.size)
        // at must lie within 0..data.size. The bytes before it are copied, then the chunk, then
        // the rest moved up by chunk.size.
        System.arraycopy(data, 0, out, 0, at)
        System.arraycopy(chunk, 0, out, at, chunk.size)
        System.arraycopy(data, at, out, at + chunk.size, data.size - at)
        return out
    }

    private fun replaceRange(data: ByteArray, from: Int, to: Int, chunk: ByteArray): ByteArray {
        // The result size is the original size minus the removed span [from, to) plus the chunk,
        // so a shorter chunk shrinks the array.
        val out = ByteArray(data.size - (to - from) + chunk.size)
        System.arraycopy(data, 0, out, 0, from)
        System.arraycopy(chunk, 0, out, from, chunk.size)
        System.arraycopy(data, to, out, from + chunk.size, data.size - to)
        return out
    }

    private fun resizeBoxSize(data: ByteArray, boxStart: Int, delta: Int): ByteArray {
        if (delta == 0) return data
        // This works on a copy, so the caller's array is unchanged. When delta is 0, the same
        // array is returned without copying.
        val out = data.copyOf()
        val size = ByteBuffer.wrap(out, boxStart, 4).order(ByteOrder.BIG_ENDIAN).int
        // Size 1: the real size is the 64-bit field after the type.
        if (size == 1) {
            val buf = ByteBuffer.wrap(out).order(ByteOrder.BIG_ENDIAN)
            // The 64-bit size sits right after the 4-byte size and 4-byte type, at boxStart + 8.
            buf.putLong(boxStart + 8, buf.getLong(boxStart + 8) + delta)
        } else {
            ByteBuffer.wrap(out, boxStart, 4).order(ByteOrder.BIG_ENDIAN).putInt(size + delta)
        }
        return out
    }

    private fun resizeAncestorSizes(
        data: ByteArray,
        moovStart: Int,
        udtaStart: Int,
        delta: Int,
    ): ByteArray {
        // Only the two size fields change. Any box after udta inside moov keeps its own
        // size and just shifts along.
        var out = resizeBoxSize(data, udtaStart, delta)
        out = resizeBoxSize(out, moovStart, delta)
        return out
    }

    /** Adds [delta] to each stco/co64 chunk offset at or past [from], in the sample tables under [start, end). */
    private fun shiftChunkOffsets(data: ByteArray, start: Int, end: Int, from: Int, delta: Int) {
        // Unlike the other helpers, this edits data in place through absolute-index gets and puts.
        val buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        var pos = start
        while (pos + 8 <= end) {
            val sz = buf.getInt(pos)
            val t = String(data, pos + 4, 4, Charsets.ISO_8859_1)
            val boxEnd = if (sz == 1) pos + buf.getLong(pos + 8).toInt() else pos + sz
            if (boxEnd <= pos || boxEnd > end) break
            val pl = if (sz == 1) pos + 16 else pos + 8
            when (t) {
                "trak", "mdia", "minf", "stbl" -> shiftChunkOffsets(data, pl, boxEnd, from, delta)
                // Past the 4-byte version and flags: the entry count, then 32-bit or 64-bit offsets.
                "stco" -> for (i in 0 until buf.getInt(pl + 4)) {
                    val at = pl + 8 + 4 * i
                    // stco entries are unsigned 32-bit, so each one is masked to a Long before
                    // being compared with from.
                    if ((buf.getInt(at).toLong() and 0xffffffffL) >= from) buf.putInt(at, buf.getInt(at) + delta)
                }
                "co64" -> for (i in 0 until buf.getInt(pl + 4)) {
                    // co64 entries are 8 bytes each, so entry i sits at pl + 8 + 8 * i.
                    val at = pl + 8 + 8 * i
                    if (buf.getLong(at) >= from) buf.putLong(at, buf.getLong(at) + delta)
                }
            }
            pos = boxEnd
        }
    }

    /**
     * Offsets into a byte array. start is the header, dataStart is the payload, and end is
     * exclusive.
     */
    private data class BoxPos(val start: Int, val dataStart: Int, val end: Int, val type: String)
    /**
     * Same layout as BoxPos, but with Long file positions for RandomAccessFile reads.
     */
    private data class BoxPosL(val start: Long, val dataStart: Long, val end: Long, val type: String)
}
