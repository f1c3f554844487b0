// A test stand-in for the ElevenLabs speech API, not the real service: on 127.0.0.1 it answers
// POST /v1/speech-to-text and POST /v1/text-to-speech/{voice} in the shapes ElevenLabsClient reads.
// Its "speech" is text: a clip's bytes are read back as the transcript, and synthesis returns the
// spoken text's bytes as the audio.
package com.calrenia.app.stubs

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ElevenLabsStandIn : Closeable {
    private val server = MockWebServer()

    /** The texts asked to be spoken, in order. */
    val spoken = CopyOnWriteArrayList<String>()

    /** The clips received for transcription, in order. */
    val clips = CopyOnWriteArrayList<ByteArray>()

    val url: HttpUrl

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        url = server.url("/")
    }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.getHeader("xi-api-key").isNullOrBlank()) {
            return error(401, "missing_api_key", "An xi-api-key header is required.")
        }
        val path = request.requestUrl?.encodedPath.orEmpty()
        return when {
            request.method != "POST" -> error(405, "method_not_allowed", "Use POST.")
            path == "/v1/speech-to-text" -> transcribe(request)
            path.startsWith("/v1/text-to-speech/") && path.length > "/v1/text-to-speech/".length -> speak(request)
            else -> error(404, "not_found", "No such endpoint.")
        }
    }

    private fun transcribe(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary")
            ?: return error(400, "invalid_content_type", "Send multipart/form-data.")
        var model = ""
        var clip: ByteArray? = null
        MultipartReader(Buffer().write(request.body.readByteArray()), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                when {
                    "name=\"model_id\"" in disposition -> model = part.body.readUtf8()
                    "name=\"file\"" in disposition -> clip = part.body.readByteArray()
                }
            }
        }
        if (!model.startsWith("scribe_")) return error(422, "invalid_model", "Unknown model_id '$model'.")
        val audio = clip ?: return error(422, "missing_file", "A file part is required.")
        if (audio.isEmpty()) return error(400, "empty_file", "The audio file is empty.")
        clips += audio
        val text = audio.decodeToString().trim()
        val words = JSONArray(text.split(Regex("\\s+")).filter { it.isNotBlank() }.map { JSONObject().put("text", it).put("type", "word") })
        // Unlike the real service, which detects the spoken language, every transcript here
        // reports language_code "en" with probability 1.0, and each word entry holds only text and
        // type, without the timings the real API returns.
        return json(JSONObject().put("language_code", "en").put("language_probability", 1.0).put("text", text).put("words", words))
    }

    private fun speak(request: RecordedRequest): MockResponse {
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrNull()
            ?: return error(400, "invalid_json", "Send a JSON body.")
        val text = body.optString("text")
        if (text.isBlank()) return error(422, "missing_text", "text is required.")
        if (!body.optString("model_id").startsWith("eleven_")) return error(422, "invalid_model", "Unknown model_id.")
        spoken += text
        return MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(Buffer().writeUtf8(text))
    }

    private fun json(value: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(value.toString())

    private fun error(code: Int, status: String, message: String) =
        json(JSONObject().put("detail", JSONObject().put("status", status).put("message", message))).setResponseCode(code)

    override fun close() = server.shutdown()
}
