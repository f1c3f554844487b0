package com.calrenia.app.alerts

import com.calrenia.app.data.ApiException
import org.json.JSONObject

/** The slice of the backend the alert engine needs. */
interface AlertRequester {
    /** Sends a request of [type] with [payload] and returns its result, or throws. */
    @Throws(ApiException::class)
    suspend fun request(type: String, payload: JSONObject): Any?

    /** Slow calls; by default the same as [request]. */
    @Throws(ApiException::class)
    suspend fun requestSlow(type: String, payload: JSONObject): Any? = request(type, payload)

    /** Whether the credential this requester was built for is still the one in use; true by default. */
    fun isCurrent(): Boolean = true
}
