/*
 * Maps each storage kind to a string id, a localized name and capability flags; only Usb needs
 * neither credentials nor network. fromEngineId turns an engineId back into its provider.
 */
package net.norvezo.photos.core.storage

import android.content.Context

import kotlinx.serialization.Serializable

import net.norvezo.photos.R

/** 五种存储：三种对象存储 + 本地 USB / Samba。 */
@Serializable
enum class StorageProvider {
    Cos, Oss, S3, Samba, Usb;

    /**
     * Each id here must also be matched in fromEngineId, or a round trip through the id turns that
     * provider into Cos.
     */
    val engineId: String
        get() = when (this) {
            Cos -> "cos"
            Oss -> "oss"
            S3 -> "s3"
            Usb -> "usb"
            Samba -> "samba"
        }

    fun displayName(context: Context): String = context.getString(
        when (this) {
            Cos -> R.string.provider_cos
            Oss -> R.string.provider_oss
            S3 -> R.string.provider_s3
            Usb -> R.string.provider_usb
            Samba -> R.string.provider_samba
        },
    )

    /** 除本地 USB 外均需要凭证。 */
    val requiresCredentials: Boolean get() = this != Usb

    /** 本地 USB 无需网络。 */
    val requiresNetwork: Boolean get() = this != Usb

    /** 按 engineId 查找存储类型，未知值回退为 Cos。 */
    companion object {
        /**
         * Matching is exact and case-sensitive: "cos", "USB" or any unknown id all reach the else
         * branch and yield Cos.
         */
        fun fromEngineId(id: String): StorageProvider = when (id) {
            "usb" -> Usb
            "samba" -> Samba
            "oss" -> Oss
            "s3" -> S3
            else -> Cos
        }
    }
}
