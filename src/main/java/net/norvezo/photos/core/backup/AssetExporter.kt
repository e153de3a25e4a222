/*
 * Copies media assets into a BackupStaging folder under the app cache directory and builds storage
 * object keys for them. export streams an asset's uri into a staged file, and clearStaging later
 * deletes staged files except the absolute paths the caller keeps. objectKey is pure: it derives a
 * year/month path from the creation time and a name and extension from the original filename.
 */
package net.norvezo.photos.core.backup

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Locale
import net.norvezo.photos.core.media.MediaAsset

/**
 * 暂存目录：资源导出到缓存目录下的 BackupStaging，按需落地 / 清理。
 */
object AssetExporter {

    /**
     * mkdirs runs on every call and its result is ignored, so an existing directory is fine and
     * callers always get the directory back.
     */
    fun stagingDir(context: Context): File =
        File(context.cacheDir, "BackupStaging").apply { mkdirs() }

    fun clearStaging(context: Context, keepPaths: Set<String> = emptySet()) {
        // listFiles returns null when the directory cannot be read, and the safe call then deletes
        // nothing. Matching uses absolutePath, so keepPaths must hold absolute paths such as the
        // files export returns.
        stagingDir(context).listFiles()?.forEach { f ->
            if (f.absolutePath !in keepPaths) f.delete()
        }
    }

    /**
     * 把资源的 uri 内容复制到暂存目录，返回落地的文件；已存在的同名文件先删除。
     */
    fun export(context: Context, asset: MediaAsset): File {
        // Colons in the identifier become underscores, so identifier "a:b" with display name
        // "x.jpg" gives "a_b-x.jpg".
        val out = File(stagingDir(context), asset.localIdentifier.replace(':', '_') + "-" + asset.displayName)
        if (out.exists()) out.delete()
        // A null stream raises IllegalStateException before any output file is opened.
        context.contentResolver.openInputStream(asset.uri)?.use { input ->
            FileOutputStream(out).use { output ->
                input.copyTo(output)
            }
        } ?: throw IllegalStateException("cannot open ${asset.uri}")
        return out
    }

    /** 生成 objectKey：`media/YYYY/MM/<assetKey 或 md5>/<基名>.<ext>`，其他前缀为 `<prefix>/YYYY/MM/<基名>-<md5 前 8 位>.<ext>` */
    fun objectKey(
        creationDateMillis: Long?,
        originalFilename: String?,
        resourceType: Int,
        contentMd5: String,
        prefix: String = "media",
        forcedExtension: String? = null,
        assetKey: String? = null
    ): String {
        val cal = Calendar.getInstance()
        // A null or non-positive date falls back to the current time, in the default time zone.
        cal.timeInMillis = creationDateMillis?.takeIf { it > 0 } ?: System.currentTimeMillis()
        val year = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based.
        val month = cal.get(Calendar.MONTH) + 1

        val filename = originalFilename?.takeIf { it.isNotEmpty() } ?: "resource-$resourceType"
        val dot = filename.lastIndexOf('.')
        // Requiring dot > 0 keeps a name like ".hidden" whole as the base, with no extension.
        val base = if (dot > 0) filename.substring(0, dot) else filename
        val ext = forcedExtension ?: if (dot > 0) filename.substring(dot + 1) else ""
        // An empty extension, including an empty forcedExtension, becomes "t" plus the type, for
        // example "t2".
        val safeExt = ext.ifEmpty { "t$resourceType" }
        val safeBase = base.replace("/", "_").replace(":", "_")

        if (prefix != "media") {
            return "%s/%04d/%02d/%s-%s.%s".format(Locale.ROOT, prefix, year, month, safeBase, contentMd5.take(8), safeExt)
        }
        // An empty assetKey falls back to the md5, and either value is lowercased for the path
        // segment.
        val segment = (assetKey?.takeIf { it.isNotEmpty() } ?: contentMd5).lowercase(Locale.ROOT)
        return "%s/%04d/%02d/%s/%s.%s".format(Locale.ROOT, prefix, year, month, segment, safeBase, safeExt)
    }
}
