package com.calrenia.app.alerts

import org.json.JSONObject

/** Storage the engine persists through; backed by [AlertPrefs] in the app. */
interface AlertStateStore {
    fun loadEngine(): JSONObject?
    fun saveEngine(state: JSONObject)

    /**
     * The app's store returns -1 until the first write.
     */
    var lastUrgentTs: Long

    var lastUrgentPushMs: Long
}
