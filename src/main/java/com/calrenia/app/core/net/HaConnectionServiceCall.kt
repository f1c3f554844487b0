package com.calrenia.app.core.net

import com.calrenia.app.data.ApiException
import com.calrenia.app.data.CommandPolicy
import org.json.JSONObject

suspend fun HaConnection.sendServiceCall(domain: String, service: String, entityId: String, data: JSONObject): JSONObject {
    // Checked and read under one lock, so the epoch matches the active, ready connection.
    val epoch = synchronized(lifecycleLock) { if (!active || !ready) throw ApiException("disconnected", "Connect to Home Assistant before changing devices."); generation.get() }
    val result = sendFrame({ id -> CommandPolicy.serviceEnvelope(id, domain, service, entityId, data) }, epoch = epoch, writeRequired = true)
    // A reply that is not an object becomes an empty object.
    return result as? JSONObject ?: JSONObject()
}
