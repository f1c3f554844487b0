package com.calrenia.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A subject a journal entry belongs to: a plant, a plant group, or any manage
 * space.
 */
data class Subject(
    val id: String,
    val kind: String,
    val name: String,
    val strain: String = "",          // plants: the strain
    val archivedTs: Long? = null,     // > 0 = archived
    val createdTs: Long = 0,
    val attrsJson: String = "{}",     // kind-specific attrs blob
) {
    /**
     * A null, zero or negative archivedTs all count as not archived.
     */
    val isArchived: Boolean get() = (archivedTs ?: 0L) > 0L
    val isPlant: Boolean get() = kind == "plant"
    val isSpace: Boolean get() = kind in SPACE_KINDS || kind in LEGACY_SPACE_KINDS

    /**
     * Malformed attrsJson gives an empty object instead of throwing; it is parsed again on every
     * access.
     */
    val attrs: JSONObject get() = runCatching { JSONObject(attrsJson) }.getOrDefault(JSONObject())

    /** Free-form user description. */
    val description: String get() = attrText("description")

    /* Plant attrs. `phase` holds the plant's lifecycle stage. */
    val attrPhase: String get() = attrText("phase")
    val harvestDate: String get() = attrText("harvest_date")

    /**
     * JSON null, nested objects and arrays all read as "", and other values are stringified and
     * trimmed.
     */
    private fun attrText(key: String): String = when (val v = attrs.opt(key)) {
        null, JSONObject.NULL -> ""
        is JSONObject, is JSONArray -> ""
        else -> v.toString().trim()
    }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("kind", kind).put("name", name)
        .put("strain", strain)
        .put("archived_ts", archivedTs ?: JSONObject.NULL)
        .put("created_ts", createdTs)
        .put("attrs", attrs)

    companion object {
        /** Canonical space kinds. */
        val SPACE_KINDS = setOf("zone", "grow", "location")

        /** Legacy space kinds. Read so such a space is shown as a SPACE, not
         *  miscategorized as a plant — see [isSpace]. */
        val LEGACY_SPACE_KINDS = setOf("space")

        /** Legacy subject kinds. */
        val LEGACY_KINDS = setOf("space", "group")

        // Only canonical kinds are listed here; legacy kinds are absent.
        val KINDS = listOf("plant", "plant_group") + SPACE_KINDS

        fun parse(row: JSONObject): Subject? {
            // A missing, null or blank id rejects the row. The isNull checks stop org.json's
            // optString from turning JSON null into the text "null".
            val id = row.optString("id").trim().takeIf { it.isNotEmpty() && !row.isNull("id") }
                ?: return null
            val kind = if (row.isNull("kind")) "" else row.optString("kind").trim()
            // A blank or null name falls back to the id.
            val name = (if (row.isNull("name")) "" else row.optString("name")).ifBlank { id }
            val strain = if (row.isNull("strain")) "" else row.optString("strain")
            val archived = row.optLong("archived_ts", 0L)
            // A zero, negative, null or missing archived_ts becomes null.
            val archivedTs = if (archived > 0 && !row.isNull("archived_ts")) archived else null
            val created = if (row.isNull("created_ts")) 0L else row.optLong("created_ts", 0L)
            val attrs = row.optJSONObject("attrs")?.toString() ?: "{}"
            return Subject(id, kind, name, strain, archivedTs, created, attrs)
        }
    }
}
