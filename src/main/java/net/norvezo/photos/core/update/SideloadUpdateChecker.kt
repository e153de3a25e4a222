/*
 * Checks for a newer published release, but only on distribution channels that require a license,
 * and sends the user to a listing page in the browser instead of downloading or installing
 * anything. pendingRelease runs on the IO dispatcher. It calls fetchLatest for a blocking HTTP GET
 * and JSON decode, passes the result to SideloadVersions.isNewer against a hard-coded local
 * version name and code, and drops it if dismiss saved that exact version in private preferences.
 * Network, HTTP and parse failures all end as null, so callers see either a release or nothing.
 * The JSON parser and HTTP client sit in the companion object and are shared by every instance.
 */
package net.norvezo.photos.core.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import net.norvezo.photos.core.license.DistributionChannel
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 轻量自更新检查（仅 sideload）：拉最新 release 元数据，比当前版本新就提示，
 * 引导到应用中心手动下载安装（不做应用内下载/安装）。
 */
class SideloadUpdateChecker(context: Context) {

    /**
     * Keeping the application context means a passed-in Activity is not retained by the checker.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 仅在需要许可证的分发渠道（sideload）上启用更新检查。 */
    val enabled: Boolean get() =
        DistributionChannel.resolve(appContext).requiresLicense

    /**
     * 返回「有新版本且用户未忽略」的 release，否则 null。网络/协议异常一律吞掉返回 null
     * （更新提示不能干扰正常使用）。
     */
    suspend fun pendingRelease(): SideloadRelease? = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext null
        val release = fetchLatest() ?: return@withContext null
        if (!SideloadVersions.isNewer(
                remoteVersion = release.version,
                remoteCode = release.versionCode,
                localVersion = "1.2.1",
                localCode = 29,
            )
        ) return@withContext null
        // Only an exact string match suppresses the prompt: after dismissing "1.3.0", a later
        // "1.3.1" is shown again.
        if (prefs.getString(KEY_DISMISSED, null) == release.version) return@withContext null
        release
    }

    /** 用户忽略本版本，下次发布新版不再提示。 */
    fun dismiss(release: SideloadRelease) {
        prefs.edit().putString(KEY_DISMISSED, release.version).apply()
    }

    // ── 跳转应用中心 ────────────────────────────────────────────────

    fun listingUrl(): String = "https://app.example/zh/apps/azalea-photos"

    /** 用浏览器打开应用中心页（失败静默）。 */
    fun openListing(context: Context) {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(listingUrl())
        ).apply { addCategory(Intent.CATEGORY_BROWSABLE) }
        // A non-Activity context cannot start an activity without FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If no app can handle the intent, the exception is swallowed and nothing happens.
        runCatching { context.startActivity(intent) }
    }

    // ── 网络 ────────────────────────────────────────────────────────

    private fun fetchLatest(): SideloadRelease? {
        val request = Request.Builder()
            .url("https://app.example/api/products/azalea-photos/releases/latest?format=apk")
            .header("Accept", "application/json")
            .header("User-Agent", "AzaleaPhotos/1.2.1")
            .get()
            .build()
        // The return null inside use exits fetchLatest directly. Thrown I/O or serialization
        // errors become null through getOrNull, and a decoded release with a blank version is also
        // rejected.
        return runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return null
                json.decodeFromString(SideloadRelease.serializer(), body)
            }
        }.getOrNull()?.takeIf { it.version.isNotBlank() }
    }

    companion object {
        private const val PREFS = "sideload_update"
        private const val KEY_DISMISSED = "dismissed_version"
        private val json = Json { ignoreUnknownKeys = true }
        /**
         * callTimeout bounds the whole call, including reading the body, to 15 seconds.
         */
        private val client = OkHttpClient.Builder()
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}
