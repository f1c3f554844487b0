package com.calrenia.app.data

import com.calrenia.app.ui.grow.GrowConfig
import org.json.JSONObject

/**
 * The write scope of this app: an allowed-services set, the Grow controls from [GrowConfig],
 * and the room targets named by the room sensors' `target_entity` attribute.
 */
object ServicePolicy {

    /**
     * Entries are "domain.service"; isAllowed joins its two arguments the same way.
     */
    val allowed: Set<String> = setOf(
        "input_boolean.turn_on", "input_boolean.turn_off",
        "switch.turn_on", "switch.turn_off",
        "input_number.set_value", "input_datetime.set_datetime",
        "number.set_value",
    )

    /**
     * No dots allowed, so a joined "domain.service" string splits only one way.
     */
    private val identifier = Regex("^[a-z0-9_]+\$")
    private val roomTargetId = Regex("^(number|input_number)\\.[a-z0-9_]+\$")
    private val targetKeys = setOf("entity_id", "device_id", "area_id", "floor_id", "label_id")

    /**
     * Replaced whole, never mutated, so readers on other threads see a complete set.
     */
    @Volatile
    var registeredRoomTargets: Set<String> = emptySet()
        private set

    /** Registers the given ids that look like `number.*`/`input_number.*` entities as room targets. */
    fun setRoomTargets(ids: Collection<String>) {
        // Non-matching ids are dropped; an empty input clears every room target.
        registeredRoomTargets = ids.filter { roomTargetId.matches(it) }.toSet()
    }

    /** The `number.*`/`input_number.*` targets named by the room sensors of [entities]. */
    fun roomTargetsOf(entities: Collection<EntityState>): Set<String> =
        entities.asSequence()
            .filter { GrowConfig.isRoomSensor(it) }
            .mapNotNull { (it.attr("target_entity") as? String) }
            .filter { roomTargetId.matches(it) }
            .toSet()

    fun isAllowed(domain: String, service: String): Boolean = "$domain.$service" in allowed

    /** True when [entityId] may be written at all ‚Äî by an explicit grant or a room target. */
    fun isWritable(entityId: String, rooms: Set<String> = registeredRoomTargets) =
        entityId in GrowConfig.writableEntities || entityId in rooms

    /**
     * Throws [ApiException] unless the call is allowed and targeted at its own kind on a
     * writable entity. The service data must not carry an entity target under another name,
     * and the target must belong to the service's domain.
     */
    fun check(domain: String, service: String, entityId: String?, data: JSONObject? = null,
              rooms: Set<String> = registeredRoomTargets) {
        if (!identifier.matches(domain) || !identifier.matches(service) || !isAllowed(domain, service)) {
            throw ApiException("unsupported_service",
                "This device action is unavailable in the native app. Use Home Assistant instead.")
        }
        if (entityId == null) {
            throw ApiException("unsupported_service", "Choose the entity for $domain.$service.")
        }
        // The entity's prefix must equal the domain. For example, switch.turn_on cannot target
        // input_boolean.x, and an id without a dot yields prefix "" and fails.
        if (entityId.substringBefore('.', "") != domain || entityId.substringAfter('.').isBlank()) {
            throw ApiException("unsupported_service",
                "The entity $entityId cannot be controlled with $domain.$service.")
        }
        if (!isWritable(entityId, rooms)) {
            throw ApiException("unsupported_service", "The entity $entityId is not a Grow control.")
        }
        // Only entityId is checked for writability, so no target key may appear in the data.
        val misplaced = data?.keys()?.asSequence()?.firstOrNull { it in targetKeys }
        if (misplaced != null) {
            throw ApiException("unsupported_service",
                "Pass the target entity separately, not as $misplaced in the service data.")
        }
    }
}
