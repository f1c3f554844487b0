/*
 * Registers the phone with a Home Assistant server's mobile_app registrations endpoint. It posts
 * the JSON from body with a bearer token on the IO dispatcher. It then maps the HTTP status and
 * the reply's webhook_id to NotAvailable, Failed or Registered.
 */
package com.calrenia.app.alerts

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Registers this install with Home Assistant's mobile_app integration and
 * returns the webhook id from the registration.
 */
class MobileAppRegistrar(client: OkHttpClient) {
    /**
     * Redirects and connection retries are off, so the token-bearing POST goes once and only to
     * the given host, and replies are never cached.
     */
    private val http = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .cache(null)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun register(
        serverUrl: String,
        accessToken: String,
        device: DeviceInfo,
    ): RegistrationResult = withContext(Dispatchers.IO) {
        val url = serverUrl.toHttpUrl().newBuilder()
            .addPathSegments("api/mobile_app/registrations")
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $accessToken")
            .header("Accept", "application/json")
            .post(body(device).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        try {
            http.newCall(request).execute().use { response ->
                val rawBody = response.body?.string().orEmpty()
                when {
                    // A 404 yields NotAvailable rather than Failed, so callers can tell a missing
                    // endpoint apart from a refused request.
                    response.code == 404 -> RegistrationResult.NotAvailable
                    response.code == 401 || response.code == 403 ->
                        RegistrationResult.Failed("Home Assistant refused the registration (HTTP ${response.code}).")
                    !response.isSuccessful ->
                        RegistrationResult.Failed("Home Assistant could not register this phone (HTTP ${response.code}).")
                    else -> {
                        // A body that is not a JSON object, or that lacks webhook_id, gives an
                        // empty string here and therefore Failed below.
                        val webhookId = runCatching {
                            JSONObject(rawBody).optString("webhook_id")
                        }.getOrDefault("")
                        if (webhookId.isBlank()) {
                            RegistrationResult.Failed("Home Assistant did not return a registration.")
                        } else {
                            RegistrationResult.Registered(webhookId)
                        }
                    }
                }
            }
        } catch (_: IOException) {
            // Only I/O errors such as an unreachable host or a timeout are caught, including a
            // failed body read inside the try.
            RegistrationResult.Failed("Could not reach Home Assistant to register this phone.")
        }
    }

    companion object {
        const val APP_ID = "com.calrenia.app"
        const val APP_NAME = "CalreNia"

        /**
         * A blank manufacturer or model falls back to Unknown or Android, and supports_encryption
         * is always false.
         */
        fun body(device: DeviceInfo): JSONObject = JSONObject()
            .put("device_id", device.deviceId)
            .put("app_id", APP_ID)
            .put("app_name", APP_NAME)
            .put("app_version", device.appVersion)
            .put("device_name", device.deviceName)
            .put("manufacturer", device.manufacturer.ifBlank { "Unknown" })
            .put("model", device.model.ifBlank { "Android" })
            .put("os_name", "Android")
            .put("os_version", device.osVersion)
            .put("supports_encryption", false)
            .put(
                "app_data",
                JSONObject().put("push_websocket_channel", true)
            )
    }
}
