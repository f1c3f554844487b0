package com.calrenia.app.data

import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

val placementRelations = mapOf(
    "zone" to "in_zone",
    "plant_group" to "member_of",
    "grow" to "in_grow",
    "location" to "located_in",
)

/**
 * Merge an attribute delta into a copy of the existing attrs: a blank value
 * removes the attribute, any other value sets it; keys absent from the delta
 * are untouched.
 */
fun mergedAttrs(
    current: JSONObject,
    changes: Map<String, String>,
): JSONObject = JSONObject(current.toString()).apply {
    for ((key, value) in changes) {
        if (value.isBlank()) remove(key) else put(key, value)
    }
}

private fun diaryVersionAtLeastParts(value: String): List<Int>? =
    Regex("""^\s*v?(\d+)(?:\.(\d+))?(?:\.(\d+))?""")
        .find(value)
        ?.groupValues
        ?.drop(1)
        ?.map { it.toIntOrNull() ?: 0 }

/**
 * Whether [version] is at least [minimum], comparing up to three numeric
 * parts (missing parts count as 0). Unparseable versions never qualify.
 */
fun diaryVersionAtLeast(version: String, minimum: String): Boolean {
    val actual = diaryVersionAtLeastParts(version) ?: return false
    val floor = diaryVersionAtLeastParts(minimum) ?: return false
    for (index in 0..2) {
        // The first differing part decides, e.g. 2.10 vs 2.9 is true because 10 > 9.
        if (actual[index] != floor[index]) return actual[index] > floor[index]
    }
    return true
}


/** The server's configured time zone, or null when it is unset or invalid. */
suspend fun fetchServerZone(gateway: Gateway): ZoneId? {
    val config = gateway.call("get_config") as? JSONObject
    return parseServerZone(config?.optString("time_zone").orEmpty())
}

fun parseServerZone(value: String): ZoneId? = value.trim().ifEmpty { null }?.let {
    // ZoneId.of throws on an unknown id; that becomes null.
    runCatching { ZoneId.of(it) }.getOrNull()
}

/** Pages through the integration's subject rows, keyed by id so repeated rows
 *  collapse; stops at a short page or a page that adds nothing new. */
suspend fun fetchSubjectRows(
    gateway: Gateway,
    includeArchived: Boolean = false,
): List<JSONObject> {
    val rows = LinkedHashMap<String, JSONObject>()
    var offset = 0
    while (true) {
        val page = (gateway.call(
            "subject/list",
            JSONObject().put("limit", 500).put("offset", offset).put("archived", includeArchived),
        ) as? JSONArray) ?: JSONArray()
        val before = rows.size
        for (index in 0 until page.length()) {
            val row = page.optJSONObject(index) ?: continue
            val id = row.optString("id")
            // A repeated id replaces the row but keeps its first position.
            if (id.isNotBlank()) rows[id] = row
        }
        // Advance by the raw page size, including rows skipped for missing ids.
        offset += page.length()
        // An unchanged row count also stops, so a server that repeats a page cannot loop forever.
        if (page.length() < 500 || rows.size == before) break
    }
    return rows.values.toList()
}

/**
 * The garden's subjects (archived ones included), their open placements and the server's time zone
 * for one gateway. It loads at once and again whenever the gateway reports a change to subjects or
 * placements.
 */
class GardenStore(private val gateway: Gateway, private val scope: CoroutineScope) {
    private val _subjects = MutableStateFlow<List<Subject>>(emptyList())
    val subjects: StateFlow<List<Subject>> = _subjects.asStateFlow()

    private val _serverZone = MutableStateFlow<ZoneId?>(null)
    val serverZone: StateFlow<ZoneId?> = _serverZone.asStateFlow()

    private val _placements = MutableStateFlow<Map<String, List<Placement>>>(emptyMap())
    /** Each subject's open placements, by subject id. */
    val placements: StateFlow<Map<String, List<Placement>>> = _placements.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    /** Why the last load failed; null after a load that worked. */
    val error: StateFlow<String?> = _error.asStateFlow()

    private var loading: Job? = null
    private val watching = scope.launch {
        gateway.changes.collect { event ->
            val kinds = event.optJSONArray("kinds")?.toString().orEmpty()
            if ("subjects" in kinds || "placements" in kinds) refresh()
        }
    }

    init {
        refresh()
    }

    /** Reloads the subjects and the time zone; a failed load keeps what was shown. */
    fun refresh() {
        loading?.cancel()
        loading = scope.launch {
            try {
                fetchServerZone(gateway)?.let { _serverZone.value = it }
                val subjects = fetchSubjectRows(gateway, includeArchived = true).mapNotNull(Subject::parse)
                val placementsBySubject = subjects.associate { subject ->
                    val rows = gateway.call("subject/placements", JSONObject().put("subject_id", subject.id)) as? JSONArray ?: JSONArray()
                    subject.id to (0 until rows.length()).mapNotNull { rows.optJSONObject(it)?.let { row -> Placement.parseActive(row, subject.id) } }
                }
                _subjects.value = subjects
                _placements.value = placementsBySubject
                _error.value = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = e.message?.takeIf { it.isNotBlank() } ?: "Could not load the garden."
            }
        }
    }

    fun close() {
        loading?.cancel()
        watching.cancel()
    }
}
