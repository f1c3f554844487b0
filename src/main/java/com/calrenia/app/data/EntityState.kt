/*
 * Wraps one entity's state string and JSON attributes, with accessors that read the state or an
 * attribute as a finite number or as text, giving null when it can't.
 */
package com.calrenia.app.data

import org.json.JSONObject

// ── Garden data model ──────────────────────────────────────────────────────────

data class EntityState(
    val entityId: String,
    val state: String,
    val attributes: JSONObject,
    val lastChanged: Double,
    val lastUpdated: Double,
) {
    val domain: String get() = entityId.substringBefore('.')
    val isAvailable: Boolean get() = state != "unavailable" && state != "unknown"
    /**
     * A state of "NaN" parses but is then dropped as non-finite.
     */
    val numeric: Double? get() = state.toDoubleOrNull()?.takeIf { it.isFinite() }
    val friendlyName: String
        get() = attributes.optString("friendly_name").ifBlank { entityId }

    /**
     * A JSON null counts as absent, so attrString never returns the text "null".
     */
    fun attr(key: String): Any? = attributes.opt(key)?.takeIf { it != JSONObject.NULL }
    fun attrDouble(key: String): Double? =
        when (val v = attr(key)) {
            is Number -> v.toDouble().takeIf(Double::isFinite)
            is String -> v.toDoubleOrNull()?.takeIf(Double::isFinite)
            else -> null
        }

    fun attrString(key: String): String? = attr(key)?.toString()
}
