/*
 * Writes a source md5 into a local copy's metadata and reads it back, alongside pure helpers that
 * filter backup records, decide whether to download or transcode, and extract extensions. Writers
 * pass the md5 through format before storing it. readFromFile picks a reader by extension, and
 * each reader funnels the stored text through parse, so only a lowercased 32-hex value or null
 * comes back.
 */
package net.norvezo.photos.core.backup

import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.util.Locale

/**
 * 把原始 md5 以带前缀的纯文本写进本地副本的文件元数据（JPEG 的 EXIF UserComment、
 * MP4 的注释），之后用 `readFromFile` 就能读回这份文件对应的原始身份。
 *
 * 编码是带前缀的纯文本，ASCII-only。
 */
object OriginalContentStamp {
    const val PREFIX: String = "azalea-original-md5:"

    /**
     * Anchored check for exactly 32 hex characters, applied by parse after lowercasing.
     */
    private val MD5_RE = Regex("^[0-9a-fA-F]{32}$")
    /**
     * Unanchored, so the stamp may sit anywhere inside the comment text; find returns only the
     * first match.
     */
    private val STAMP_RE = Regex(
        "azalea-original-md5:([0-9a-fA-F]{32})",
    )

    /**
     * No validation here: any input is lowercased and prefixed, e.g. "ABC" becomes PREFIX followed
     * by "abc".
     */
    fun format(md5: String): String = "$PREFIX${md5.lowercase(Locale.US)}"

    fun parse(text: String?): String? {
        // Null, empty or whitespace-only text returns null before any regex work.
        if (text.isNullOrBlank()) return null
        val m = STAMP_RE.find(text) ?: return null
        val hex = m.groupValues[1].lowercase(Locale.US)
        return hex.takeIf { MD5_RE.matches(it) }
    }

    /**
     * HEIC / HEIF / MOV 视为可转换的 iOS 格式。
     */
    fun isConvertibleIosFormat(filename: String?): Boolean {
        val ext = extensionOf(filename) ?: return false
        return ext == "heic" || ext == "heif" || ext == "mov"
    }

    /**
     * 只要混进一个可转换的 iOS 格式，整个库就按 iOS 库处理。
     */
    fun isIosLibrary(filenames: Iterable<String>): Boolean = filenames.any(::isConvertibleIosFormat)

    /**
     * 取小写扩展名；没有点或点在末尾时返回 null。
     */
    fun extensionOf(filename: String?): String? {
        val name = filename?.trim().orEmpty()
        val dot = name.lastIndexOf('.')
        // Example: " IMG.HEIC " trims to "IMG.HEIC" and gives "heic"; "archive." and "noext" give
        // null; ".mov" gives "mov".
        return if (dot < 0 || dot == name.length - 1) null else name.substring(dot + 1).lowercase(Locale.US)
    }

    /**
     * 一份 backup_assets 记录能不能用于恢复。
     *
     * 拒绝的规则：
     * - `object_key` 为空，或是 `degraded/...`。
     * - `content_md5` 去掉首尾空白后不足 32 位。
     * - `asset_role` 非空且不是 "primary" / "paired"。
     */
    fun isRestorable(
        objectKey: String?,
        contentMd5: String?,
        role: String?,
        originalFilename: String? = null,
    ): Boolean {
        val key = objectKey?.trim().orEmpty()
        val md5 = contentMd5?.trim().orEmpty().lowercase(Locale.US)
        // Only length is checked after trimming, not hex content, so any string of 32 or more
        // characters passes.
        if (key.isEmpty() || md5.length < 32) return false
        if (key.startsWith("degraded/")) return false
        // A null or blank role is accepted, as are " Primary " and "PAIRED" once trimmed and
        // lowercased.
        val r = role?.trim()?.lowercase(Locale.US) ?: ""
        if (r.isNotEmpty() && r != "primary" && r != "paired") return false
        return true
    }

    /**
     * 决定是否要去下载那份云端 asset：[localIdentities] 里已经包含 [remoteMd5] 就跳过，
     * 否则需要下载。[remoteMd5] 不足 32 位时不下载。
     */
    fun needsDownload(remoteMd5: String, localIdentities: Set<String>): Boolean {
        val target = remoteMd5.trim().lowercase(Locale.US)
        // localIdentities must already hold trimmed lowercase values, because only the target is
        // normalized before the lookup.
        if (target.length < 32) return false
        return target !in localIdentities
    }

    /**
     * 只有开启了 iOS 格式转换、且文件是可转换的 iOS 格式（HEIC/HEIF/MOV）时才需要转码。
     */
    fun needsTranscode(filename: String?, convertIosFormats: Boolean): Boolean =
        convertIosFormats && isConvertibleIosFormat(filename)

    /**
     * 读出落盘文件里被写下的原始 md5：jpg/jpeg 读 EXIF，mp4/m4v 读注释，
     * 其他扩展名或读不到 stamp 时返回 null。
     */
    fun readFromFile(file: File): String? = when (extensionOf(file.name)) {
        "jpg", "jpeg" -> readJpeg(file)
        "mp4", "m4v" -> readMp4(file)
        else -> null
    }

    /**
     * 命中 stamp 就用 stamp（第二项为 true），否则用小写的 [fileMd5]（第二项为 false）。
     */
    fun preferredContentMd5(file: File, fileMd5: String): Pair<String, Boolean> {
        // A stamp found in the file wins even when fileMd5 differs, and it is already lowercase
        // from parse.
        val stamp = readFromFile(file)
        return if (stamp != null) stamp to true else fileMd5.lowercase(Locale.US) to false
    }

    fun writeToJpeg(file: File, originalMd5: String) {
        val stamp = format(originalMd5)
        // Unlike the readers, the writers catch nothing, so ExifInterface exceptions reach the
        // caller.
        val exif = ExifInterface(file)
        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, stamp)
        // The stamp reaches the file only when this save succeeds.
        exif.saveAttributes()
    }

    fun writeToMp4(file: File, originalMd5: String) {
        val stamp = format(originalMd5)
        Mp4CommentWriter.writeComment(file, stamp)
    }

    /**
     * Any exception while opening or parsing becomes null, so an unreadable file looks the same as
     * an unstamped one.
     */
    private fun readJpeg(file: File): String? = runCatching {
        val exif = ExifInterface(file)
        parse(exif.getAttribute(ExifInterface.TAG_USER_COMMENT))
    }.getOrNull()

    private fun readMp4(file: File): String? = runCatching {
        parse(Mp4CommentWriter.readComment(file))
    }.getOrNull()
}
