/*
 * Sends user feedback to a remote endpoint as a JSON POST and turns the reply into either a
 * Success that carries the server id or a Failure that carries a message. submit builds the
 * payload, then runs the blocking OkHttp call on the IO dispatcher. debugContext separately builds
 * a text block of app, OS, locale and device details that callers can attach.
 */
package net.norvezo.photos.core.feedback

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit

object FeedbackService {
    const val APP_ID = "azalea-photos"

    const val ENDPOINT = "https://feedback.example/api/app/feedback"

    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Unknown keys are ignored because only ok, id and msg are read from the reply.
     */
    private val json = Json { ignoreUnknownKeys = true }

    sealed class SubmitResult {
        data class Success(val id: String) : SubmitResult()
        data class Failure(val message: String) : SubmitResult()
    }

    /**
     * 失败一律返回 Failure。
     * fallbackError 用于网络异常等无服务端文案的场景。
     */
    suspend fun submit(
        content: String,
        email: String?,
        appVersion: String?,
        userId: String?,
        fallbackError: String,
    ): SubmitResult = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("app", APP_ID)
            put("content", content)
            put("platform", "android")
            // Null or blank optional fields are left out of the payload rather than sent as empty
            // values.
            if (!email.isNullOrBlank()) put("email", email)
            if (!appVersion.isNullOrBlank()) put("app_version", appVersion)
            if (!userId.isNullOrBlank()) put("user_id", userId)
        }
        val req = Request.Builder()
            .url(ENDPOINT)
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The HTTP status is never checked, so the body alone decides the result. A body
                // that is not JSON, a root that is not an object, or a field that is not a
                // primitive throws here and ends as Failure(fallbackError).
                runCatching {
                    val parsed = json.parseToJsonElement(text).jsonObject
                    // A JSON boolean true and the string "true" both give the content "true", so
                    // either form counts as ok.
                    val ok = (parsed["ok"]?.jsonPrimitive?.content == "true") ||
                        (parsed["ok"]?.toString() == "true")
                    val id = parsed["id"]?.jsonPrimitive?.content
                    val msg = parsed["msg"]?.jsonPrimitive?.content
                    // For example, {"ok":true} with no id falls through to msg. With no msg
                    // either, null makes the caller return fallbackError.
                    when {
                        ok && !id.isNullOrBlank() -> SubmitResult.Success(id)
                        !msg.isNullOrBlank() -> SubmitResult.Failure(msg)
                        else -> null
                    }
                }.getOrNull() ?: SubmitResult.Failure(fallbackError)
            }
        } catch (e: Exception) {
            // Network errors and the 15-second call timeout end here.
            SubmitResult.Failure(fallbackError)
        }
    }

    /** 拼接调试上下文。 */
    fun debugContext(appVersion: String): String {
        val os = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
        val locale = Locale.getDefault().toLanguageTag()
        val device = "${Build.MANUFACTURER} ${Build.MODEL}"
        // trimIndent removes the shared indentation, so every line starts at column zero,
        // beginning with the --- separator.
        return """
            ---
            app: $APP_ID $appVersion
            os: $os
            locale: $locale
            device: $device
        """.trimIndent()
    }
}
