/*
 * Builds the JSON body for a history request and turns the reply back into time-sorted points for
 * each requested entity. request and iso produce the outgoing range and entity list. parse walks
 * the reply object and hands each row to point. point reads either the short keys or the long
 * ones. encode writes series with the same short "s" and "lu" keys that point checks first.
 */
package com.calrenia.app.core.net

import com.calrenia.app.data.ApiException
import com.calrenia.app.data.HistoryPoint
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object HistoryCodec {
    /**
     * Empty ids or an end before the start throw ApiException with "invalid_input"; equal start
     * and end pass, giving a zero-length range.
     */
    fun request(entityIds: List<String>, startMs: Long, endMs: Long): JSONObject =
        if (entityIds.isEmpty()) throw ApiException("invalid_input", "Choose at least one entity.")
        else if (endMs < startMs) throw ApiException("invalid_input", "The history range ends before it starts.")
        else JSONObject()
            .put("start_time", iso(startMs))
            .put("end_time", iso(endMs))
            .put("entity_ids", JSONArray(entityIds))
            .put("minimal_response", true)
            .put("no_attributes", true)
            .put("significant_changes_only", false)

    /**
     * Always a UTC ISO-8601 instant, e.g. 0 gives "1970-01-01T00:00:00Z".
     */
    fun iso(epochMs: Long): String = Instant.ofEpochMilli(epochMs).toString()

    fun parse(result: Any?, entityIds: List<String>): Map<String, List<HistoryPoint>> {
        // A reply that is not an object still yields one empty list per requested id, so callers
        // get a key for every id.
        val root = result as? JSONObject ?: return entityIds.associateWith { emptyList() }
        // Requested ids absent from the reply map to empty lists, and extra reply keys are
        // ignored. Non-object rows and rows point rejects are dropped, and the rest are sorted by
        // ts, oldest first.
        return entityIds.associateWith { id ->
            root.optJSONArray(id)?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.let(::point)
                }.sortedBy { it.ts }
            }.orEmpty()
        }
    }

    fun point(row: JSONObject): HistoryPoint? {
        val state = when {
            // "s" wins over "state"; a row with neither is rejected.
            row.has("s") -> row.optString("s")
            row.has("state") -> row.optString("state")
            else -> return null
        }
        // Timestamps are tried in the order lu, lc, last_updated, last_changed, and the first one
        // that converts is used.
        val updated = EntityStore.timestamp(row.opt("lu")) ?: EntityStore.timestamp(row.opt("lc")) ?: EntityStore.timestamp(row.opt("last_updated")) ?: EntityStore.timestamp(row.opt("last_changed")) ?: return null
        // The numeric value is kept only for finite numbers, e.g. "21.5" gives 21.5, while "on"
        // and "NaN" give null.
        return HistoryPoint(updated, state, state.toDoubleOrNull()?.takeIf { it.isFinite() })
    }

    /**
     * Points are written in the order given and are not re-sorted.
     */
    @Throws(JSONException::class)
    fun encode(series: Map<String, List<HistoryPoint>>): JSONObject = JSONObject().also { root ->
        series.forEach { (id, points) ->
            root.put(id, JSONArray().also { array ->
                points.forEach { point ->
                    array.put(
                        JSONObject()
                            .put("s", point.state)
                            .put("lu", point.ts)
                    )
                }
            })
        }
    }
}
