/*
 * Drives a Home Assistant sign-in over HTTP: startLogin opens a login flow and posts credentials,
 * advance answers module-selection forms, and interpret maps the last flow reply to a LoginStep of
 * Code, Mfa or Failure. A Code is then traded for tokens by exchangeCode, renewed by refresh and
 * ended by revoke, each posting a form to the auth endpoints. Every request goes through post,
 * which runs the blocking OkHttp call on the IO dispatcher, lets serverClock observe the response
 * and parses the body as JSON. Login-flow problems come back as Failure values, while token and
 * network problems are thrown as ApiException.
 */
package com.calrenia.app.core.net

import com.calrenia.app.data.ApiException
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to Home Assistant's built-in login flow (`/auth/login_flow`) and token
 * endpoint (`/auth/token`).
 */
class HaAuth(
  client: OkHttpClient = OkHttpClient(),
  /** OAuth `client_id`. An installed app has no secret. */
  val clientId: String = "https://client.example/app",
  val serverClock: ServerClock = ServerClock(),
) {
  /**
   * Built from the supplied client so its other settings carry over, but redirects are not
   * followed, nothing is cached and failed connections are not retried, so a 3xx arrives as a
   * non-ok Reply instead of being chased.
   */
  private val http: OkHttpClient = client.newBuilder()
    .followRedirects(false)
    .followSslRedirects(false)
    .cache(null)
    .retryOnConnectionFailure(false)
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()

  /** `<clientId>/auth`. */
  val redirectUri: String = clientId.trimEnd('/') + "/auth"

  /**
   * Outcome of one login-flow round trip; Failure.code is a short machine tag such as
   * invalid_auth, flow_expired or http_403, while message is text for the user.
   */
  sealed class LoginStep {
    /** Login succeeded; exchange [code] for tokens. */
    data class Code(val code: String) : LoginStep()

    /** A second factor is required; answer via [submitMfa] with [flowId]. */
    data class Mfa(val flowId: String) : LoginStep()

    /** Login failed for a reason worth showing the user (e.g. bad password, abort). */
    data class Failure(val message: String, val code: String) : LoginStep()
  }

  /** Start a username+password (+ optional MFA module) login flow. */
  suspend fun startLogin(baseUrl: String, username: String, password: String): LoginStep {
    val startBody = JSONObject()
      .put("client_id", clientId)
      .put(
        "handler",
        JSONArray().apply {
          // Handler is sent as ["homeassistant", null].
          put("homeassistant")
          put(JSONObject.NULL)
        },
      )
      .put("redirect_uri", redirectUri)
    // The first POST only opens the flow; without a non-blank flow_id the credential post has no
    // path, so a non-2xx status or missing id stops here.
    val start = postJson(url(baseUrl, "auth/login_flow"), startBody)
    val flowId = start.body.optString("flow_id")
    if (!start.ok || flowId.isBlank()) return failure(start, "Home Assistant did not start a sign-in.")

    val loginBody = JSONObject()
      .put("client_id", clientId)
      .put("username", username)
      .put("password", password)
    // The reply may already hold a result, an MFA prompt or a module-selection form, which advance
    // sorts out.
    val reply = postJson(url(baseUrl, "auth/login_flow/$flowId"), loginBody)
    return advance(baseUrl, flowId, reply)
  }

  /** Answer the MFA step returned by [startLogin]/[submitMfa]. */
  suspend fun submitMfa(baseUrl: String, flowId: String, code: String): LoginStep {
    val body = JSONObject().put("client_id", clientId).put("code", code)
    val reply = postJson(url(baseUrl, "auth/login_flow/$flowId"), body)
    return advance(baseUrl, flowId, reply)
  }

  /**
   * Answers at most two select_mfa_module forms in a row with the module picked by firstMfaModule;
   * any other reply, or a non-2xx one, goes straight to interpret. A third selection form leaves
   * the loop and reaches interpret as a form with no errors and an unknown step, giving
   * unsupported_step.
   */
  private suspend fun advance(baseUrl: String, flowId: String, initial: Reply): LoginStep {
    var reply = initial
    repeat(2) {
      val body = reply.body
      if (!reply.ok || body.optString("type") != "form" || body.optString("step_id") != "select_mfa_module") {
        return interpret(reply, flowId)
      }
      val module = firstMfaModule(body)
        ?: return LoginStep.Failure(
          "Home Assistant did not offer a verification method this app supports.",
          "unsupported_step",
        )
      reply = postJson(
        url(baseUrl, "auth/login_flow/$flowId"),
        JSONObject().put("client_id", clientId).put("multi_factor_auth_module", module),
      )
    }
    return interpret(reply, flowId)
  }

  /**
   * Picks the TOTP module from the offered MFA modules if present,
   * otherwise the first one listed.
   */
  private fun firstMfaModule(body: JSONObject): String? {
    // A missing schema, a missing options list or no usable option yields null, which advance
    // turns into an unsupported_step failure.
    val schema = body.optJSONArray("data_schema") ?: return null
    for (i in 0 until schema.length()) {
      val field = schema.optJSONObject(i) ?: continue
      if (field.optString("name") != "multi_factor_auth_module") continue
      val options = field.optJSONArray("options") ?: return null
      val modules = buildList {
        for (j in 0 until options.length()) {
          // Options may be plain strings, [value, label] arrays or objects with a value key; other
          // shapes and blank values are dropped.
          val module = when (val option = options.opt(j)) {
            is String -> option
            is JSONArray -> option.optString(0)
            is JSONObject -> option.optString("value")
            else -> null
          }
          if (!module.isNullOrBlank()) add(module)
        }
      }
      // For options [["notify","Notify"],["totp","App"]] the list is [notify, totp] and totp wins;
      // with [notify] alone, notify is used.
      return modules.firstOrNull { it == "totp" } ?: modules.firstOrNull()
    }
    return null
  }

  private fun interpret(reply: Reply, flowId: String): LoginStep {
    if (!reply.ok) {
      return when (reply.status) {
        // 404 is read as the server no longer knowing this flow id, so a fixed message replaces
        // any body text.
        404 -> LoginStep.Failure("The sign-in session expired. Start again.", "flow_expired")
        403 -> failure(reply, "Home Assistant blocked this sign-in. Check the account or try again later.")
        else -> failure(reply, "Home Assistant rejected the sign-in request.")
      }
    }
    val body = reply.body
    return when (body.optString("type")) {
      "create_entry" -> {
        // result is turned into text, so a JSON null becomes the string null and is rejected along
        // with blank.
        val code = body.opt("result")?.toString().orEmpty()
        if (code.isNotBlank() && code != "null") LoginStep.Code(code)
        else LoginStep.Failure("Home Assistant did not return a sign-in code.", "bad_response")
      }
      "form" -> {
        // An error in errors.base outranks the step, so an mfa form carrying invalid_code yields a
        // Failure rather than a fresh Mfa prompt.
        val errors = body.optJSONObject("errors")
        val error = errors?.optString("base").orEmpty()
        val step = body.optString("step_id")
        when {
          error == "invalid_auth" ->
            LoginStep.Failure("Wrong username or password.", "invalid_auth")
          error == "invalid_code" ->
            LoginStep.Failure("That verification code is not correct. Try again.", "invalid_code")
          // Unknown error keys become readable text, e.g. a_b gives "Sign-in failed: a b." with
          // a_b as the code.
          error.isNotBlank() ->
            LoginStep.Failure("Sign-in failed: ${error.replace('_', ' ')}.", error)
          // Prefers a flow_id echoed in the reply and falls back to the one already in use.
          step == "mfa" ->
            LoginStep.Mfa(body.optString("flow_id").ifBlank { flowId })
          else ->
            LoginStep.Failure(
              "Home Assistant asked for a sign-in step this app does not support.",
              "unsupported_step",
            )
        }
      }
      "abort" -> {
        val reason = body.optString("reason")
        val message = if (reason.isBlank()) "Home Assistant cancelled the sign-in."
        else "Home Assistant cancelled the sign-in: ${reason.replace('_', ' ')}."
        LoginStep.Failure(message, "aborted")
      }
      else -> LoginStep.Failure("Home Assistant sent an unexpected sign-in response.", "bad_response")
    }
  }

  /**
   * Uses the body's message, then error_description, then the fallback; the code carries the
   * status, e.g. http_500.
   */
  private fun failure(reply: Reply, fallback: String): LoginStep.Failure {
    val detail = reply.body.optString("message").ifBlank { reply.body.optString("error_description") }
    return LoginStep.Failure(detail.ifBlank { fallback }, "http_${reply.status}")
  }

  /** Exchange a one-time authorization [code] for tokens. */
  suspend fun exchangeCode(baseUrl: String, code: String): TokenSet {
    // Token requests are form-encoded, unlike the JSON login flow, and carry no client secret.
    val body = FormBody.Builder()
      .add("grant_type", "authorization_code")
      .add("code", code)
      .add("client_id", clientId)
      .build()
    val reply = post(url(baseUrl, "auth/token"), body)
    if (!reply.ok) throw tokenError(reply, "Home Assistant did not accept the sign-in.", "auth_failed")
    // A first exchange has no earlier refresh token, so a reply without refresh_token leaves it
    // null.
    return tokens(reply.body, existingRefresh = null)
  }

  /** Renew an access token from a [refreshToken], sent as OAuth client [tokenClientId]. */
  suspend fun refresh(baseUrl: String, refreshToken: String, tokenClientId: String = this.clientId): TokenSet {
    val body = FormBody.Builder()
      .add("grant_type", "refresh_token")
      .add("refresh_token", refreshToken)
      .add("client_id", tokenClientId)
      .build()
    val reply = post(url(baseUrl, "auth/token"), body)
    if (!reply.ok) {
      val code = reply.body.optString("error")
      // A non-permanent access_denied is reported as a network refusal; a
      // permanent one falls through to the sign-in-again path below.
      if (code == "access_denied") {
        val description = reply.body.optString("error_description")
        if (!isPermanentDenial(description)) {
          throw tokenError(reply, "Home Assistant refused the session from this network.", code)
        }
      }
      // Example: 400 with error invalid_grant, or a permanent access_denied, becomes
      // needs_sign_in; a 500, or a 4xx with no error field, is reported under network as a
      // transient failure.
      if (reply.status in 400..<404 && code.isNotBlank()) {
        throw ApiException("needs_sign_in", "Your session is no longer valid. Sign in again.")
      }
      throw tokenError(reply, "Home Assistant could not refresh the session.", "network")
    }
    // Passing the token just sent lets a reply that omits refresh_token keep the old one.
    return tokens(reply.body, existingRefresh = refreshToken)
  }

  /**
   * A blank description counts as permanent, as does any text containing "not active" in any
   * letter case.
   */
  private fun isPermanentDenial(serverDescription: String): Boolean =
    serverDescription.isBlank() || serverDescription.contains("not active", ignoreCase = true)

  /**
   * A 404 or 405 from auth/revoke makes it post the same token with action=revoke to auth/token
   * instead. Returns whether the final reply was 2xx; network failures still throw from post.
   */
  suspend fun revoke(baseUrl: String, refreshToken: String): Boolean {
    val body = FormBody.Builder().add("token", refreshToken).build()
    val reply = post(url(baseUrl, "auth/revoke"), body)
    if (reply.status == 404 || reply.status == 405) {
      val legacy = FormBody.Builder().add("token", refreshToken).add("action", "revoke").build()
      return post(url(baseUrl, "auth/token"), legacy).ok
    }
    return reply.ok
  }

  // --- plumbing ---

  private class Reply(val status: Int, val body: JSONObject) {
    /**
     * Only 2xx counts; an unfollowed redirect is treated as a failure.
     */
    val ok: Boolean get() = status in 200..299
  }

  private fun url(baseUrl: String, path: String): HttpUrl =
    baseUrl.toHttpUrl().newBuilder().addPathSegments(path).build()

  private suspend fun postJson(url: HttpUrl, body: JSONObject): Reply {
    val media = "application/json; charset=utf-8".toMediaType()
    return post(url, body.toString().toRequestBody(media))
  }

  private suspend fun post(url: HttpUrl, body: RequestBody): Reply {
    val request = Request.Builder()
      .url(url)
      .header("Accept", "application/json")
      .post(body)
      .build()
    val call = http.newCall(request)
    return withCancellableCall(call) {
      withContext(Dispatchers.IO) {
        try {
          call.execute().use { response ->
            serverClock.observe(response)
            val text = response.body?.string()
            // A missing or non-JSON body, such as an HTML error page, becomes an empty object, so
            // callers read blanks and use their own text while still seeing the real status.
            val json = runCatching { JSONObject(text.orEmpty()) }.getOrElse { JSONObject() }
            Reply(response.code, json)
          }
        } catch (e: IOException) {
          // When the coroutine was cancelled this throws CancellationException, so cancellation is
          // not reported as a network error.
          coroutineContext.ensureActive()
          throw ApiException("network", "Could not reach Home Assistant. Check the address and your connection.")
        }
      }
    }
  }

  private fun tokenError(reply: Reply, fallback: String, code: String): ApiException {
    val detail = reply.body.optString("error_description")
      .ifBlank { reply.body.optString("error") }
    // With no detail the status is appended, e.g. "Home Assistant could not refresh the session.
    // (HTTP 500)."
    val message = if (detail.isBlank()) "$fallback (HTTP ${reply.status})." else "$fallback $detail"
    return ApiException(code, message)
  }

  private fun tokens(body: JSONObject, existingRefresh: String?): TokenSet {
    val access = body.optString("access_token")
    if (access.isBlank()) {
      throw ApiException("auth_failed", "Home Assistant did not return an access token.")
    }
    // A missing expires_in defaults to 1800 seconds and values under 60 are raised to 60;
    // expires_in 30 gives expiresAtMs of now plus 60000.
    val expiresIn = body.optLong("expires_in", 1800).coerceAtLeast(60)
    return TokenSet(
      accessToken = access,
      // A refresh response may omit the unchanged refresh token.
      refreshToken = body.optString("refresh_token").ifBlank { existingRefresh },
      expiresAtMs = System.currentTimeMillis() + expiresIn * 1000,
    )
  }
}
