/*
 * Models a photo library stored as a UUID-named directory under the container folder of a USB tree
 * opened through the Storage Access Framework, with its metadata in a JSON file inside it.
 * `create` makes the directory and writes the JSON. `discover` lists the library directories and
 * rebuilds each entry through `load`, which falls back to values derived from the directory when
 * the metadata cannot be read. `libraryIdFromRoot` and `isLibraryRoot` map a relative root path
 * back to a library id.
 */
package net.norvezo.photos.core.usb

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.norvezo.photos.R
import java.util.UUID

/**
 * 一个独立的 USB 照片库。
 *
 * 每个库存在于 USB `azalea/<uuid>/`，目录本身即库。
 * 元数据写在 [UsbLibrary.META_FILE]（`library.json`），目录名为 UUID，
 * 显示名从 `library.json` 读取。
 *
 * 增删都不需要修改任何全局注册表 —— 直接动 USB 上的目录就是事实。
 */
@Serializable
data class UsbLibrary(
  val id: String,
  val name: String,
  val createdAt: Long,
  val schemaVersion: Int = SCHEMA_VERSION,
) {
  /** 该库在 USB 上的相对根路径。 */
  val root: String get() = "$CONTAINER/$id"

  companion object {
    const val SCHEMA_VERSION = 1
    /** USB 上的固定容器名，由 [libraryIdFromRoot] 反向解析。 */
    const val CONTAINER = "azalea"
    const val META_FILE = "library.json"

    /**
     * Only lowercase hex matches, so a directory named with an uppercase UUID is ignored; `create`
     * lowercases its UUID for this reason.
     */
    private val uuidPattern =
      Regex(
        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
      )

    private val json =
      Json {
        // Lets metadata that carries extra keys still decode instead of failing.
        ignoreUnknownKeys = true
      }

    /** 扫 USB 上的所有 library 目录。 */
    fun discover(
      context: Context,
      treeUri: Uri,
    ): List<UsbLibrary> {
      // A missing tree or container gives an empty list rather than an error.
      val rootDoc = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList()
      val azalea = rootDoc.findFile(CONTAINER) ?: return emptyList()
      if (!azalea.isDirectory) return emptyList()

      return azalea
        .listFiles()
        .mapNotNull { dir ->
          if (!dir.isDirectory) return@mapNotNull null
          val dirName = dir.name ?: return@mapNotNull null
          // Folders whose names are not UUIDs are skipped, so other content can sit in the
          // container.
          if (!uuidPattern.matches(dirName)) return@mapNotNull null
          load(context, dir, dirName)
        }.sortedByDescending { it.createdAt }
    }

    /**
     * 创建一个新的 library：`azalea/<uuid>/library.json`。
     * 目录即库，不需要任何全局注册。
     */
    fun create(
      context: Context,
      treeUri: Uri,
      name: String,
    ): UsbLibrary {
      // Each failure in `create` throws `IllegalStateException` through `error`.
      val rootDoc = DocumentFile.fromTreeUri(context, treeUri) ?: error("cannot open USB tree")
      // Reuses an existing container directory and creates one only when none is found.
      val azalea =
        rootDoc.findFile(CONTAINER)?.takeIf { it.isDirectory }
          ?: rootDoc.createDirectory(CONTAINER)
          ?: error("cannot create azalea/")

      val sanitized =
        name.trim().ifEmpty {
          // A blank or whitespace-only name, such as "  ", gets the localized default name.
          context.getString(R.string.default_library)
        }
      val id = UUID.randomUUID().toString().lowercase()
      val dir =
        azalea.createDirectory(id)
          ?: error("cannot create library dir")

      val library =
        UsbLibrary(
          id = id,
          name = sanitized,
          createdAt = System.currentTimeMillis(),
        )
      // 首次写入 library.json
      val meta =
        dir.createFile("application/json", META_FILE)
          ?: error("cannot write library.json")
      // `use` returns Unit, so the elvis branch fires only when no output stream could be opened.
      context.contentResolver.openOutputStream(meta.uri, "w")?.use { out ->
        out.write(json.encodeToString(serializer(), library).toByteArray(Charsets.UTF_8))
      } ?: error("cannot write library.json")

      return library
    }

    /** 判断一个 USB 根路径是否指向一个已存在的 library 目录。 */
    fun isLibraryRoot(
      rootPath: String,
      context: Context,
      treeUri: Uri,
    ): Boolean {
      val id = libraryIdFromRoot(rootPath) ?: return false
      val rootDoc = DocumentFile.fromTreeUri(context, treeUri) ?: return false
      val azalea = rootDoc.findFile(CONTAINER) ?: return false
      // This only checks that the directory exists, not that its metadata file does.
      return azalea.findFile(id)?.isDirectory == true
    }

    /**
     * 从 USB 根路径解析出 library id。
     * 命中条件：两段式 path、第一段是常量 [CONTAINER]、第二段匹配 uuidPattern。
     */
    fun libraryIdFromRoot(root: String): String? {
      // For example, "/azalea/<uuid>/" trims to two parts and passes, while "azalea/<uuid>/x" has
      // three parts and returns null.
      val parts = root.trim('/').split('/')
      if (parts.size != 2 || parts[0] != CONTAINER) return null
      val id = parts[1]
      if (!uuidPattern.matches(id)) return null
      return id
    }

    private fun load(
      context: Context,
      dir: DocumentFile,
      dirName: String,
    ): UsbLibrary {
      // The `return` inside the lambda exits `load` with the decoded library, whose fields come
      // from the file. Any read or parse exception is swallowed by `runCatching`, and control
      // falls through to the fallback below.
      dir.findFile(META_FILE)?.let { file ->
        runCatching {
          context.contentResolver.openInputStream(file.uri)?.use { input ->
            val text = input.readBytes().decodeToString()
            return json.decodeFromString(serializer(), text)
          }
        }
      }
      return UsbLibrary(
        id = dirName,
        // library.json 读不到就用目录名前 8 位占位
        name = dirName.take(8),
        createdAt = dir.lastModified().takeIf { it > 0 } ?: System.currentTimeMillis(),
      )
    }
  }
}
