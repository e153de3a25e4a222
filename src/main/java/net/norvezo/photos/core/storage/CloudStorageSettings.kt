/*
 * Holds one serializable storage-target configuration and derives several views of it: whether it
 * is ready, the engine id and Samba extras, a fingerprint of the target, and a localized
 * validation error. isConfigured is a looser check than validate; for Cos it needs only a bucket,
 * while validate also requires an endpoint and an app-id suffix. The fingerprint leaves out
 * credentials and, for USB, hashes the folder URI instead of storing it.
 */
package net.norvezo.photos.core.storage

import android.content.Context
import kotlinx.serialization.Serializable
import net.norvezo.photos.R
import net.norvezo.photos.core.util.ContentHasher

/**
 * 存储服务商与配置。
 */
@Serializable
data class CloudStorageSettings(
    val provider: StorageProvider = StorageProvider.Cos,
    val bucket: String = "",
    val endpoint: String = "",
    val region: String = "",
    val root: String = "",
    // Samba（SMB/CIFS 共享）：额外配置
    val domain: String = "",
    val port: String = "",
    val guest: Boolean = false,
    // USB 外部存储：所选文件夹的 URI
    val volumeUri: String? = null,
    val autoBackupEnabled: Boolean = true,
    val allowCellular: Boolean = false,
    val backgroundBackupRequiresPower: Boolean = true,
    val liveActivityEnabled: Boolean = false,
) {
    /**
     * Fields are trimmed first, so a whitespace-only bucket or host counts as unset.
     */
    val isConfigured: Boolean
        get() = when (provider) {
            // USB 仅需选定文件夹
            StorageProvider.Usb -> !volumeUri.isNullOrBlank()
            // Samba 以"共享/磁盘"为 bucket、"服务器主机"为 endpoint
            StorageProvider.Samba -> bucket.trim().isNotEmpty() && endpoint.trim().isNotEmpty()
            else                  -> bucket.trim().isNotEmpty()
        }

    /** 取该服务商对应的引擎标识（直接来自 [StorageProvider.engineId]）。 */
    val engineId: String get() = provider.engineId

    /** Samba 专属的额外配置项，交给引擎解析（域/端口/访客）。 */
    fun engineExtra(): Map<String, String> {
        // Only Samba gets extras; blank domain and port are left out, and guest is added only when
        // true, so a default Samba config yields an empty map.
        if (provider != StorageProvider.Samba) return emptyMap()
        return buildMap {
            domain.trim().takeIf { it.isNotEmpty() }?.let { put("domain", it) }
            port.trim().takeIf { it.isNotEmpty() }?.let { put("port", it) }
            if (guest) put("guest", "true")
        }
    }

    /** 识别上传目标的稳定指纹；账号密钥不参与。 */
    val targetFingerprint: String
        get() = when (provider) {
            // Segments are joined with "|"; a null URI gives an empty segment, and the root is
            // trimmed.
            StorageProvider.Usb -> listOf(
                provider.engineId,
                volumeUri?.let { ContentHasher.md5Hex(it.toByteArray(Charsets.UTF_8)) }.orEmpty(),
                root.trim(),
            ).joinToString("|")
            // Trimming every field means whitespace edits keep the fingerprint, while toggling
            // guest adds or removes a "guest" segment and so changes it.
            StorageProvider.Samba -> listOf(
                provider.engineId,
                bucket.trim(),
                endpoint.trim(),
                region.trim(),
                root.trim(),
                domain.trim(),
                port.trim(),
                if (guest) "guest" else "",
            ).joinToString("|")
            else -> listOf(
                provider.engineId,
                bucket.trim(),
                endpoint.trim(),
                region.trim(),
                root.trim(),
            ).joinToString("|")
        }

    /**
     * 做最小校验。返回错误文案，或 null。
     */
    fun validate(context: Context): String? {
        val bucket = bucket.trim()
        val endpoint = endpoint.trim()
        return when (provider) {
            StorageProvider.Usb ->
                if (volumeUri.isNullOrBlank()) context.getString(R.string.usb_folder_required) else null
            StorageProvider.Samba -> when {
                bucket.isEmpty() -> context.getString(R.string.samba_share_required)
                endpoint.isEmpty() -> context.getString(R.string.samba_host_required)
                // A blank port is accepted; a non-numeric port becomes 0 and fails the range
                // check, so "abc" and "70000" are rejected while "445" passes.
                port.trim().let { it.isNotEmpty() && (it.toIntOrNull() ?: 0) !in 1..65535 } ->
                    context.getString(R.string.samba_port_invalid)
                else -> null
            }
            StorageProvider.Cos -> when {
                bucket.isEmpty() -> context.getString(R.string.bucket_required)
                endpoint.isEmpty() -> context.getString(R.string.cos_endpoint_required)
                // The bucket must end with a hyphen and five or more digits: "photos-12345"
                // passes, "photos-1234" fails.
                !bucket.contains(Regex("-\\d{5,}$")) -> context.getString(R.string.cos_bucket_appid)
                else -> null
            }
            StorageProvider.Oss -> when {
                bucket.isEmpty() -> context.getString(R.string.bucket_required)
                endpoint.isEmpty() -> context.getString(R.string.oss_endpoint_required)
                else -> null
            }
            // For S3 only the bucket is checked; endpoint and region may be blank.
            StorageProvider.S3 ->
                if (bucket.isEmpty()) context.getString(R.string.bucket_required) else null
        }
    }

    companion object {
        /**
         * Equal to all defaults, so it is a Cos config with a blank bucket and isConfigured is
         * false.
         */
        val empty = CloudStorageSettings()
    }
}
