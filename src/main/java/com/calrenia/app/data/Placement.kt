package com.calrenia.app.data

import org.json.JSONObject

/**
 * One placement row: links `subjectId` to `targetId` from `startTs` on, with a relation tag.
 */
data class Placement(val subjectId: String, val relation: String, val targetId: String, val startTs: Long) {
    companion object {
        /** Only the open placement (no end_ts) counts as active. */
        fun parseActive(row: JSONObject, subjectId: String): Placement? {
            // A row with a non-null end_ts is closed, so it yields null.
            if (row.has("end_ts") && !row.isNull("end_ts")) return null
            // A missing, blank or JSON-null target_id yields null; the isNull check rejects a null
            // target explicitly.
            val target = row.optString("target_id").trim().takeIf { it.isNotEmpty() && !row.isNull("target_id") } ?: return null
            // A blank subject_id falls back to the argument; a null or missing start_ts becomes 0.
            return Placement(
                subjectId = row.optString("subject_id").ifBlank { subjectId },
                relation = if (row.isNull("relation")) "" else row.optString("relation"),
                targetId = target,
                startTs = if (row.isNull("start_ts")) 0 else row.optLong("start_ts", 0),
            )
        }
    }
}
