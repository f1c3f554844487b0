package com.calrenia.app.core.net

suspend fun HaConnection.fetchManifestVersion(epoch: Int): String? {
    val payload = org.json.JSONObject().put("integration", "grow_diary")
    // Yields null when the reply is not a JSON object.
    return (sendRaw("manifest/get", payload, epoch) as? org.json.JSONObject)?.optString("version")
}
