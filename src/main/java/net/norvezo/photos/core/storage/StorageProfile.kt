/*
 * A serializable storage target that keeps its connection fields as plain strings and turns them
 * into CloudStorageSettings through toSettings. isConfigured goes through that conversion, and
 * summary uses isConfigured, so CloudStorageSettings decides whether a profile counts as
 * configured. summary builds a one-line label from the provider's name and a location whose form
 * depends on the provider.
 */
package net.norvezo.photos.core.storage

import android.content.Context
import android.net.Uri
import java.util.UUID
import kotlinx.serialization.Serializable
import net.norvezo.photos.R

/** 一个存储目标；凭证按 [id] 存于 [SecureStore]，不在此处。 */
@Serializable
data class StorageProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val provider: StorageProvider = StorageProvider.Cos,
    val bucket: String = "",
    val endpoint: String = "",
    val region: String = "",
    val root: String = "",
    val domain: String = "",
    val port: String = "",
    val guest: Boolean = false,
    val volumeUri: String? = null,
) {
    fun isConfigured(): Boolean = toSettings().isConfigured

    fun displayName(context: Context): String = name.ifBlank { provider.displayName(context) }

    fun summary(context: Context): String {
        // The cases are checked in order, so an unconfigured profile shows the not-configured text
        // whatever its provider is.
        val location = when {
            !isConfigured() -> context.getString(R.string.not_configured)
            // For a USB volume the location is the last path segment of volumeUri, or an empty
            // string when the URI has none.
            provider == StorageProvider.Usb -> Uri.parse(volumeUri).lastPathSegment.orEmpty()
            provider == StorageProvider.Samba -> "${endpoint.trim()}/${bucket.trim()}"
            else -> bucket.trim()
        }
        // For example, a Samba profile with endpoint " host " and bucket "share" reads "<provider
        // name> · host/share", since both fields are trimmed.
        return "${provider.displayName(context)} · $location"
    }

    /** The backup preferences are left at their defaults; the service merges its own in. */
    internal fun toSettings() = CloudStorageSettings(
        provider = provider,
        bucket = bucket,
        endpoint = endpoint,
        region = region,
        root = root,
        domain = domain,
        port = port,
        guest = guest,
        volumeUri = volumeUri,
    )
}
