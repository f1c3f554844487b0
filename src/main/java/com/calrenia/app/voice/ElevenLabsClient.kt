/*
 * Sends recorded audio to the ElevenLabs speech-to-text endpoint and text to its text-to-speech
 * endpoint over OkHttp. Both methods reject a blank key before building a request that carries it
 * in the xi-api-key header. Both requests then go through execute, which runs the blocking call on
 * the IO dispatcher and turns HTTP and I/O failures into VoiceException subclasses. errorDetail
 * parses the error body, and errorStatus or errorMessage read the result. speakableText clips long
 * replies before they are synthesized.
 */
package com.calrenia.app.voice

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** Default voice used for synthesis. */
const val DEFAULT_VOICE = "nPczCjzI2devNBz1zQrb"

/** The synthesis prefix length when a reply is longer. */
const val MAX_TTS_CHARS = 1500

/**
 * Text short enough to synthesize: anything up to [MAX_TTS_CHARS] is returned
 * as is; longer text is clipped to that length and, where possible, cut back
 * to the last sentence end or line break, then trimmed.
 */
fun speakableText(text: String): String {
    // Text at or under the limit comes back unchanged and untrimmed.
    if (text.length <= MAX_TTS_CHARS) return text
    var spoken = text.substring(0, MAX_TTS_CHARS)
    val cut = spoken.indexOfLast { it in ".!?\n" }
    // Worked case: for a 2000-character reply whose last period before index 1500 sits at index
    // 1200, the result is the first 1201 characters, trimmed. With no break, or a break only at
    // index 0, all 1500 characters are kept.
    if (cut > 0) spoken = spoken.substring(0, cut + 1)
    return spoken.trim()
}

/**
 * ElevenLabs Scribe STT + Flash TTS over OkHttp.
 * [baseUrl] is injectable so another server can be targeted.
 */
class ElevenLabsClient(
    private val apiKey: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(60, TimeUnit.SECONDS)
        .build(),
    private val baseUrl: HttpUrl = "https://api.elevenlabs.io/".toHttpUrl(),
) : Transcriber, Speaker {

    override suspend fun transcribe(audio: File, mimeType: String): Transcription {
        // A blank key fails here, before any network call is made.
        if (apiKey.isBlank()) throw VoiceException.NoKey()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("model_id", "scribe_v2")
            .addFormDataPart("file", "voice.m4a", audio.asRequestBody(mimeType.toMediaType()))
            .build()
        val request = Request.Builder()
            .url(baseUrl.newBuilder().addPathSegments("v1/speech-to-text").build())
            .header("xi-api-key", apiKey)
            .post(body)
            .build()
        // A non-JSON body throws JSONException, which execute does not map. Missing keys read as
        // empty strings, so a reply without text gives an empty transcription.
        val json = JSONObject(execute(request).decodeToString())
        return Transcription(
            text = json.optString("text").trim(),
            languageCode = json.optString("language_code"),
        )
    }

    override suspend fun synthesize(text: String): ByteArray {
        if (apiKey.isBlank()) throw VoiceException.NoKey()
        val payload = JSONObject()
            .put("text", speakableText(text))
            .put("model_id", "eleven_flash_v2_5")
            .toString()
        // addPathSegments splits on slashes, so the voice id becomes the final path segment.
        val url = baseUrl.newBuilder()
            .addPathSegments("v1/text-to-speech/$DEFAULT_VOICE")
            .addQueryParameter("output_format", "mp3_44100_64")
            .build()
        val request = Request.Builder()
            .url(url)
            .header("xi-api-key", apiKey)
            .header("Accept", "audio/mpeg")
            .post(payload.toRequestBody("application/json".toMediaType()))
            .build()
        return execute(request)
    }

    /**
     * OkHttp's execute blocks, so the call is moved onto the IO dispatcher.
     */
    private suspend fun execute(request: Request): ByteArray = withContext(Dispatchers.IO) {
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // The body can be read only once. Each failing response therefore reaches
                    // exactly one of errorStatus or errorMessage.
                    when (response.code) {
                        // A 401 or 403 whose status or code is quota_exceeded becomes
                        // QuotaExceeded. Any other 401 or 403 becomes Unauthorized.
                        401, 403 -> throw if (errorStatus(response) == "quota_exceeded") {
                            VoiceException.QuotaExceeded()
                        } else {
                            VoiceException.Unauthorized()
                        }
                        429 -> throw VoiceException.RateLimited()
                    }
                    // Every other unsuccessful code, such as 500, ends up here with a parsed
                    // reason.
                    throw VoiceException.Server(response.code, errorMessage(response))
                }
                // A success with no body yields an empty array.
                response.body?.bytes() ?: ByteArray(0)
            }
        } catch (error: IOException) {
            // Connection failures, the 60-second call timeout and read errors all surface as
            // IOException, so they all end up here.
            throw VoiceException.Network("No connection to the voice service.")
        }
    }

    /** ElevenLabs wraps errors as `{"detail": {"status","message"}}` or a
     *  bare string; fall back to a code-only message (never the raw body). */
    private fun errorDetail(response: Response): Any? = try {
        // An empty or unparseable body throws, and the catch turns that into null.
        JSONObject(response.body?.string().orEmpty()).opt("detail")
    } catch (error: Exception) {
        null
    }

    private fun errorStatus(response: Response): String {
        val detail = errorDetail(response)
        (detail as? JSONObject)?.let {
            // An empty status falls back to the code field.
            return it.optString("status").ifBlank { it.optString("code") }
        }
        return ""
    }

    private fun errorMessage(response: Response): String {
        val detail = errorDetail(response)
        val reason = when (detail) {
            is JSONObject -> detail.optString("message")
            is String -> detail
            else -> ""
        }.trim().take(200)
        // Example: a 500 with an empty body gives "The voice service answered 500.". A readable
        // reason is trimmed and capped at 200 characters.
        return reason.ifEmpty { "The voice service answered ${response.code}." }
    }
}
