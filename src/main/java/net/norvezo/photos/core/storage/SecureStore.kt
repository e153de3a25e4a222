/*
 * Stores profile credentials and license, email and device id strings, keyed by each Account's key
 * string. The store is picked once, at construction. If encrypted setup throws, a plain private
 * file with another name is used instead, and values in one store are not visible in the other.
 */
package net.norvezo.photos.core.storage

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** 统一管理授权凭证：AccessKey / SecretKey 等存于加密存储。 */
class SecureStore(context: Context) {

    /**
     * Any exception from building the master key or the encrypted file is caught here, so
     * constructing SecureStore does not throw.
     */
    private val prefs: SharedPreferences = runCatching {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "azalea.secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrElse {
        // 加密存储创建失败时降级为普通 SharedPreferences。
        context.getSharedPreferences("azalea.secure.fallback", Context.MODE_PRIVATE)
    }

    fun save(account: Account, value: String) {
        prefs.edit().putString(account.key, value).apply()
    }

    /**
     * An empty stored value reads back as null, so a value saved as an empty string looks the same
     * to callers of read as one that was deleted.
     */
    fun read(account: Account): String? = prefs.getString(account.key, null)?.takeIf { it.isNotEmpty() }

    fun delete(account: Account) {
        prefs.edit().remove(account.key).apply()
    }

    /** 仅清除指定 profile 的两个凭证字段，不动其它 profile / license。 */
    fun clearCredentials(profileId: String) {
        // For profileId "p1" this removes "accessKey.p1" and "secretKey.p1". LicenseToken,
        // LicenseEmail and DeviceId are left in place.
        delete(Account.AccessKey(profileId))
        delete(Account.SecretKey(profileId))
    }

    /** 凭证/授权的账号键，与存储位置解耦。 */
    sealed class Account {
        abstract val key: String
        data class AccessKey(val profileId: String) : Account() {
            override val key = "accessKey.$profileId"
        }

        data class SecretKey(val profileId: String) : Account() {
            override val key = "secretKey.$profileId"
        }

        data object LicenseToken : Account() {
            override val key = "license.token"
        }

        data object LicenseEmail : Account() {
            override val key = "license.email"
        }

        data object DeviceId : Account() {
            override val key = "deviceId"
        }
    }
}
