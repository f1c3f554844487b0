/*
 * Requests "get_config" with an empty payload, returning null unless the reply is a JSONObject.
 */
package com.calrenia.app.core.net

import org.json.JSONObject

suspend fun HaConnection.fetchConfig(epoch: Int): JSONObject? = sendRaw("get_config", JSONObject(), epoch) as? JSONObject
