/*
 * Maps command names used by the app onto the wire types the server accepts, and builds request
 * envelopes for them. The type function is the single gate: a name must be in the read allow-list
 * or the grow_diary allow-list, and anything else raises ApiException. Version checks go through
 * type as well, so an unknown name fails before any version is compared. Both envelope builders
 * copy the caller's data into a fresh JSONObject before adding it.
 */
package com.calrenia.app.data

import org.json.JSONObject

object CommandPolicy {
    /**
     * These commands are sent under their bare type, and callers may name them with or without an
     * ha/ prefix.
     */
    private val reads = setOf(
        "auth/current_user", "get_states", "get_config", "get_services", "manifest/get",
        "history/history_during_period", "auth/sign_path", "subscribe_entities", "camera/stream",
        "update/release_notes",
    )
    /**
     * These commands are sent as grow_diary/<name>; callers may add ha/ and grow_diary/ prefixes
     * or leave them off.
     */
    private val diary = setOf(
        "subscribe", "subject/list", "subject/get", "subject/create", "subject/update",
        "subject/move", "subject/placements", "event/list", "event/get", "event/create", "event/update",
        "event/delete", "event/restore", "event/deleted", "photo/list", "memory/recall", "memory/search",
        "memory/create", "memory/archive", "strain/list", "strain/get", "strain/upsert",
        "knowledge/list", "knowledge/get", "knowledge/create", "knowledge/update",
        "knowledge/delete", "knowledge/search", "symptoms/list", "symptoms/get", "symptoms/delete",
        "symptoms/restore", "symptoms/add", "symptoms/update", "symptoms/taxonomy", "symptoms/export",
        "search", "chronicle/entities", "chronicle/series", "chronicle/coverage", "chat/stream",
        "chat/send", "chat/cancel", "chat/conversations", "chat/messages", "chat/archive", "chat/delete",
        "chat/proposal/respond", "changes/list", "changes/get", "changes/apply", "changes/discard",
        "changes/revert", "entity_access/requests", "entity_access/resolve", "entity_access/get",
        "schedule/list", "schedule/create", "schedule/update", "schedule/delete", "schedule/run_now",
        "review/status", "review/run", "review/cancel", "review/set", "climate/status",
        "config/get_ai", "config/get_git", "git/candidates", "config/get_host", "host/jobs",
        "host/job", "host/cameras", "host/job_action", "host/secret_set", "storage/usage",
        "chat/turn",
        "offsite/get", "offsite/list", "offsite/restore",
        "git/candidate", "git/candidate_apply", "git/candidate_revert", "config/set_ai",
    )
    /**
     * Keys are diary names without the grow_diary/ prefix; a command missing here has no minimum
     * version.
     */
    private val sinceVersion = mapOf(
        "chat/turn" to "3.3.3",
        "offsite/get" to "3.3.6", "offsite/list" to "3.3.6", "offsite/restore" to "3.3.6",
        "git/candidate" to "3.3.14", "git/candidate_apply" to "3.3.14",
        "git/candidate_revert" to "3.3.14",
    )

    fun type(name: String): String {
        val n = name.removePrefix("ha/")
        // A read name returns unprefixed, so ha/get_states becomes get_states.
        if (n in reads) return n
        // The grow_diary/ prefix is stripped after ha/, so ha/grow_diary/event/list maps to
        // grow_diary/event/list.
        val d = n.removePrefix("grow_diary/")
        if (d !in diary) throw ApiException("unsupported_command", "This action is unavailable in the native app. Use Home Assistant settings.")
        return "grow_diary/$d"
    }

    fun isDiary(type: String): Boolean = type.startsWith("grow_diary/")

    /** Minimum Grow Diary version the command needs, or null when any version supports it. */
    fun minVersion(name: String): String? = sinceVersion[type(name).removePrefix("grow_diary/")]

    /**
     * Fails open: a command with no minimum, or a version whose first part has no leading digits
     * such as dev, counts as supported. Example: 3.3.10 against 3.3.6 differs by 10 - 6 = 4, so it
     * passes.
     */
    fun supports(name: String, version: String): Boolean {
        val minimum = minVersion(name) ?: return true
        val current = parseVersion(version) ?: return true
        // The !! holds because every value in sinceVersion starts with digits.
        val required = parseVersion(minimum)!!
        return compareVersions(current, required) >= 0
    }

    fun requireVersion(name: String, version: String) {
        if (!supports(name, version)) throw ApiException("unsupported_version", "Update Grow Diary to ${minVersion(name)} or newer to use this.")
    }

    // Each dotted part keeps only its leading digits; null when the first part has none.
    private fun parseVersion(value: String): List<Int>? {
        // Example: 3.3.14-beta splits into 3, 3 and 14-beta, and keeps only 3, 3 and 14.
        val parts = value.trim().split('.').map { part -> part.takeWhile(Char::isDigit) }
        if (parts.isEmpty() || parts.first().isEmpty()) return null
        // A later part with no digits, like x in 3.x, becomes 0, and so does a digit run too large
        // for Int.
        return parts.map { it.toIntOrNull() ?: 0 }
    }

    /**
     * Missing trailing parts count as 0, so 3.3 equals 3.3.0; the sign of the first non-zero
     * difference decides the order.
     */
    private fun compareVersions(a: List<Int>, b: List<Int>): Int {
        for (i in 0 until maxOf(a.size, b.size)) {
            val delta = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (delta != 0) return delta
        }
        return 0
    }

    fun envelope(id: Int, name: String, data: JSONObject): JSONObject {
        // An id of zero or below fails with IllegalArgumentException.
        require(id > 0)
        val type = type(name)
        val envelope = JSONObject().put("id", id).put("type", type)
        // Round-tripping through text gives a deep copy, so later edits to the caller's data and
        // to the envelope don't reach each other.
        val payload = JSONObject(data.toString())
        // Diary commands nest the copy under data; other commands spread its keys onto the top
        // level beside id and type.
        if (isDiary(type)) {
            envelope.put("data", payload)
        } else {
            for (key in payload.keys()) {
                // Rejecting these keys keeps caller data from overwriting the id or type already
                // set on the envelope.
                if (key == "id" || key == "type") throw ApiException("invalid_input", "Reserved request field: $key.")
                envelope.put(key, payload.get(key))
            }
        }
        return envelope
    }

    fun serviceEnvelope(id: Int, domain: String, service: String, entityId: String?, data: JSONObject): JSONObject {
        require(id > 0)
        // ServicePolicy.check runs before anything is built; a null entityId that gets past it
        // fails requireNotNull, and otherwise it becomes a one-element entity_id array under
        // target.
        ServicePolicy.check(domain, service, entityId, data)
        return JSONObject()
            .put("id", id).put("type", "call_service").put("domain", domain).put("service", service)
            .put("service_data", JSONObject(data.toString()))
            .put("target", JSONObject().put("entity_id", org.json.JSONArray().put(requireNotNull(entityId))))
    }
}
