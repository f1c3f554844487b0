// A test stand-in for the app's update server, not the real one: on 127.0.0.1 it serves an update
// manifest in the shape UpdateManifest.parse reads and an APK-like file, whose SHA-256 and size the
// manifest gives as computed from the bytes it serves.
package com.calrenia.app.stubs

import java.io.Closeable
import java.net.InetAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

/** The update server: `/app/manifest.json` and the file it names. */
class UpdateStandIn : Closeable {
    var versionCode = 10
    var versionName = "2.4.0"
    /** The bytes of the release file. */
    var apk = ByteArray(150_000) { (it * 31 + it / 7).toByte() }
    /** Serves the file with one byte changed from the bytes the manifest was computed from. */
    var corrupt = false
    /** HTTP status of the manifest; anything but 200 answers with that status and no manifest. */
    var manifestStatus = 200
    /** Paths answered with a 302 to the given location. */
    val redirects: MutableMap<String, String> = Collections.synchronizedMap(HashMap())
    /** Every path requested, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val server = MockWebServer()
    val url: String get() = "http://127.0.0.1:${server.port}"
    val manifestUrl: String get() = "$url/app/manifest.json"

    fun start(): UpdateStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request.path.orEmpty())
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() = server.shutdown()

    private fun route(path: String): MockResponse {
        requests += path
        val file = "/app/CalreNia-$versionCode.apk"
        redirects[path]?.let { return MockResponse().setResponseCode(302).setHeader("Location", it) }
        return when {
            path == "/app/manifest.json" && manifestStatus != 200 -> MockResponse().setResponseCode(manifestStatus)
            path == "/app/manifest.json" -> MockResponse().setHeader("Content-Type", "application/json").setBody(manifest(file).toString())
            path == file -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().write(if (corrupt) apk.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() } else apk))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun manifest(file: String) = JSONObject()
        .put("schema", 1).put("app", "CalreNia").put("packageName", "com.calrenia.app")
        .put("versionCode", versionCode).put("versionName", versionName)
        .put("apkUrl", url + file)
        .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        .put("sizeBytes", apk.size).put("minSdk", 26)
        .put("releasedAt", Instant.now().toString()).put("notes", "Steadier alerts.")
}
