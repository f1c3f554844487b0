/*
 * Emits the change object into the _changes flow, suspending as the flow's emit requires.
 */
package com.calrenia.app.core.net

import org.json.JSONObject

suspend fun HaConnection.emitDiaryChange(obj: JSONObject, eventOrdered: Boolean, epoch: Int) {
    _changes.emit(obj)
}
