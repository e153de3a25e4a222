/*
 * Stand-in for the servers the app talks to, which cannot be had here: the side-load app centre
 * (app.example: the latest-release feed and the listing page), the feedback service
 * (feedback.example) and the object store's presigned PUT endpoint (storage.example, for the
 * storage engine stand-in). One small HTTPS server on the loopback address, port 443. The JVM finds
 * it through settings only: -Djdk.net.hosts.file maps the three names to the loopback address and
 * -Djavax.net.ssl.trustStore trusts its self-signed certificate (both made by build/android.sh
 * under target/server, where server.jks holds the key).
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

object StubServer {
    private val settings = File(System.getProperty("javax.net.ssl.trustStore", "target/server/truststore.jks")).parentFile
    private val releases = File(System.getProperty("stub.releases", "stubs/server/releases.json"))
    val feedbackDir = File(settings, "feedback")

    /** Starts the server once per JVM (a system property marks it, as test sandboxes reload classes). */
    @Synchronized
    fun start() {
        if (System.getProperty("stub.server.started") != null) return
        val keys = KeyStore.getInstance("JKS").apply {
            File(settings, "server.jks").inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        System.setProperty("stub.server.started", "true")
    }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.rawPath
        when {
            host == "app.example" && ex.requestMethod == "GET" && path == "/api/products/azalea-photos/releases/latest" ->
                newest()?.let { reply(ex, 200, it.toString(), "application/json") } ?: reply(ex, 404, "")
            host == "app.example" && ex.requestMethod == "GET" && path == "/zh/apps/azalea-photos" -> {
                val version = newest()?.get("version")?.jsonPrimitive?.content.orEmpty()
                reply(ex, 200, "<html><body><h1>azalea-photos</h1><p>$version</p></body></html>", "text/html; charset=utf-8")
            }
            host == "feedback.example" && ex.requestMethod == "POST" && path == "/api/app/feedback" -> feedback(ex)
            host == "storage.example" && ex.requestMethod == "PUT" -> presignedPut(ex)
            else -> reply(ex, 404, "")
        }
    }

    private fun newest(): JsonObject? = Json.parseToJsonElement(releases.readText()).jsonArray
        .map { it.jsonObject }
        .maxByOrNull { it["version_code"]?.jsonPrimitive?.long ?: 0L }

    private fun feedback(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().decodeToString()
        val submission = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
        val content = submission?.get("content")?.jsonPrimitive?.content.orEmpty()
        if (submission == null || content.isBlank()) {
            reply(ex, 400, """{"ok":false,"msg":"反馈内容不能为空"}""", "application/json")
            return
        }
        val id = UUID.randomUUID().toString()
        feedbackDir.mkdirs()
        File(feedbackDir, "$id.json").writeText(body)
        reply(ex, 200, """{"ok":true,"id":"$id"}""", "application/json")
    }

    /** The storage engine stand-in's scheme: PUT <base>/<folder>/<key>?expires=<unix seconds>. */
    private fun presignedPut(ex: HttpExchange) {
        val expires = ex.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("expires=") }?.substringAfter('=')?.toLongOrNull()
        val relative = URI(null, null, ex.requestURI.path, null).path.trimStart('/')
        val segments = relative.split('/')
        if (expires == null || expires < System.currentTimeMillis() / 1000 ||
            segments.any { it.isEmpty() || it.startsWith('.') }
        ) {
            reply(ex, 403, "")
            return
        }
        val root = File(System.getenv("STORAGE_ENGINE_ROOT") ?: (System.getProperty("java.io.tmpdir") + "/storage-engine"))
        val target = File(root, relative)
        target.parentFile.mkdirs()
        val bytes = ex.requestBody.readBytes()
        target.writeBytes(bytes)
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        val meta = ex.requestHeaders.entries
            .map { it.key.lowercase() to it.value.first() }
            .filter { (name, _) -> name in setOf("content-type", "content-disposition", "cache-control") || name.startsWith("x-storage-meta-") }
            .joinToString("") { (name, value) -> "$name: $value\n" }
        File(target.parentFile, ".${target.name}.meta").writeText(meta + "content-md5: $md5\n")
        reply(ex, 200, "")
    }

    private fun reply(ex: HttpExchange, code: Int, body: String, type: String? = null) {
        val bytes = body.toByteArray()
        type?.let { ex.responseHeaders.add("Content-Type", it) }
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}

/** Runs the server by itself: see the README. */
fun main() {
    StubServer.start()
    println("stub server listening on the loopback address, port 443")
    Thread.currentThread().join()
}
