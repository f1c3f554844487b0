/*
 * Holds a fixed catalogue of grow-tent entities (tents, fans, plugs, problem sensors, a mute
 * switch and a battery sensor) and a stateless rule pass that turns current entity states plus a
 * ClimateProjection into alert conditions. The two ID-list functions give the caller the entities
 * to watch; evaluate then reads those states. Rules that need a condition to persist do not fire
 * at once: evaluate returns the earliest pending deadline and the keys still waiting, so the
 * caller can run it again when that time arrives. Conditions are appended in a fixed order:
 * health, tents, fans, plugs, problems, mute, battery.
 */
package com.calrenia.app.alerts

import com.calrenia.app.data.EntityState
import com.calrenia.app.ui.grow.GrowConfig
import java.util.Locale

object AlertRules {
    const val HEALTH = "sensor.grow_climate_health"
    const val HEALTH_STALE_SECONDS = 120
    const val TENT_SENSOR_STALE_SECONDS = 600
    /**
     * Five minutes in milliseconds (300000). It is used both for a fan status that is not "on" and
     * for a fan drawing no power.
     */
    const val FAN_GRACE_MS = 5L * 60 * 1000
    /**
     * Ten minutes in milliseconds (600000). It counts from the earliest change among a plug's
     * unavailable entities.
     */
    const val PLUG_GRACE_MS = 10L * 60 * 1000
    const val BATTERY_LOW_PERCENT = 20.0

    /**
     * A controller reason in this list makes the per-tent climate condition Urgent with an
     * "emergency" key. Any other reason becomes Info with a "fault" key.
     */
    val URGENT_REASONS = listOf(
        "Emergency temperature ventilation",
        "High temperature: humidity appliances off",
        "Climate sensor unavailable or stale",
        "Temperature unavailable; holding exhaust",
    )
    val FAULT_REASONS = listOf(
        "Humidifier unavailable or fault cooldown",
        "Dehumidifier unavailable or fault cooldown",
    )
    val ALERT_REASONS = URGENT_REASONS + FAULT_REASONS
    /**
     * A hot tent whose reason is in this set gets the reason appended to its temperature alert,
     * and the separate climate condition is dropped.
     */
    private val HOT_REASONS = setOf("Emergency temperature ventilation", "High temperature: humidity appliances off")
    private val SENSOR_REASONS = setOf("Climate sensor unavailable or stale", "Temperature unavailable; holding exhaust")
    val BAD_ROOM_PREFIXES = listOf("Sensor lost", "Config error", "Error")

    /**
     * scope is the key into projection.tents and projection.climate. maxTempC only appears in the
     * message text; whether a tent is hot comes from the projection's hotC.
     */
    data class Tent(val scope: String, val label: String, val temp: String, val rh: String, val vpd: String, val climateStatus: String, val maxTempC: Double)

    /**
     * parent is the key of another fan in FANS whose own offline alert hides this one. Without
     * both power and setpoint, the stopped check is skipped.
     */
    data class Fan(
        val key: String,
        val name: String,
        val status: String,
        val power: String?,
        val setpoint: String?,
        val parent: String?,
    )

    /**
     * When name is null, the display name is taken from the first member state found.
     */
    data class Plug(val key: String, val name: String?, val entities: List<String>)

    /**
     * Raised with the given severity whenever the entity's state is exactly "on".
     */
    data class Problem(val entity: String, val title: String, val body: String, val severity: AlertSeverity)

    val TENTS = listOf(
        Tent("veg", "Veg tent", GrowConfig.VEG.temp, GrowConfig.VEG.rh, GrowConfig.VEG.vpd, "sensor.grow_climate_veg", 31.0),
        Tent("bloom", "Bloom tent", GrowConfig.BLOOM.temp, GrowConfig.BLOOM.rh, GrowConfig.BLOOM.vpd, "sensor.grow_climate_bloom", 32.0),
    )

    val FANS = listOf(
        Fan("veg_controller", "Veg fan controller", "binary_sensor.veg_tent_status", null, null, null),
        Fan("bloom_controller", "Bloom fan controller", "binary_sensor.bloom_tent_status", null, null, null),
        Fan("veg_exhaust", "Veg exhaust fan", "binary_sensor.veg_tent_veg_exhaust_4_status", "sensor.veg_tent_veg_exhaust_4_aktuelle_leistung", "input_number.veg_exhaust_t4_port2", "veg_controller"),
        Fan("bloom_exhaust", "Bloom exhaust fan", "binary_sensor.bloom_tent_bloom_exhaust_6_status", "sensor.bloom_tent_bloom_exhaust_6_aktuelle_leistung", "input_number.bloom_exhaust_t6_port3", "bloom_controller"),
        Fan("bloom_ventilator", "Bloom circulation fan", "binary_sensor.bloom_tent_ac_ventilator_status", "sensor.bloom_tent_ac_ventilator_aktuelle_leistung", "input_number.bloom_ventilate_port2", "bloom_controller"),
    )

    val PLUGS = listOf(
        Plug("162", "Veg light", listOf("switch.tasmota_162", "sensor.tasmota_162_state")),
        Plug("244", "Bloom light", listOf("switch.tasmota_244", "sensor.tasmota_244_state")),
        Plug("190", null, listOf("sensor.tasmota_190_state")),
        Plug("234", null, listOf("sensor.tasmota_234_state")),
        Plug("101", null, listOf("sensor.tasmota_101_state")),
        Plug("104", null, listOf("sensor.tasmota_104_state")),
        Plug("side_lights", "Side lights", listOf("switch.side_lights")),
    )

    val PROBLEMS = listOf(
        Problem("binary_sensor.side_lights_uberhitzt", "Side lights overheated", "The side light power strip reports overheating.", AlertSeverity.Urgent),
        Problem("binary_sensor.side_lights_uberladen", "Side lights overloaded", "The side light power strip reports an overload.", AlertSeverity.Info),
        Problem("binary_sensor.rpi_power_status", "Home Assistant host undervoltage", "The Home Assistant host reports a power problem.", AlertSeverity.Info),
    )

    /**
     * buildSet drops duplicate IDs while keeping insertion order. The health and tent entities are
     * listed separately by projectionEntityIds.
     */
    fun subscribedEntityIds(): List<String> = buildSet {
        FANS.forEach { fan ->
            add(fan.status)
            fan.power?.let(::add)
            fan.setpoint?.let(::add)
        }
        PLUGS.forEach { addAll(it.entities) }
        PROBLEMS.forEach { add(it.entity) }
        add("switch.brummer_mute")
        add("sensor.riti_fingerbot_battery")
    }.toList()

    /**
     * Matches the keys built by the health, rooms, temperature, sensor and per-tent climate rules.
     * Fan, plug, problem, mute and battery keys return false.
     */
    fun isClimateRule(rule: String): Boolean =
        rule.startsWith("health:") || rule == "rooms" || rule.startsWith("temp:") ||
            rule.startsWith("sensors:") || rule.startsWith("climate:")

    fun projectionEntityIds(): List<String> =
        listOf(HEALTH) + TENTS.flatMap { listOf(it.climateStatus, it.temp, it.rh, it.vpd) }

    /**
     * nowMs is epoch milliseconds and is compared against lastChanged converted from seconds. Only
     * grace-gated rules add to subscriptions or nextGraceDueAtMs.
     */
    fun evaluate(states: Map<String, EntityState>, projection: ClimateProjection, nowMs: Long): Evaluation {
        val conditions = mutableListOf<Condition>()
        val subscriptions = mutableSetOf<String>()
        var nextGraceDueAtMs: Long? = null

        // lastChanged is in seconds; while the grace period runs, remember the earliest deadline and the waiting rule.
        fun graceDue(lastChanged: Double, graceMs: Long, subscription: String): Boolean {
            // Example: lastChanged 1000.5 s with the fan grace gives 1000500 + 300000 = 1300500
            // ms.
            val dueAt = (lastChanged * 1000).toLong() + graceMs
            if (nowMs >= dueAt) return true
            // Keeps the smallest deadline across all waiting rules, so one timer covers them all.
            nextGraceDueAtMs = minOf(nextGraceDueAtMs ?: Long.MAX_VALUE, dueAt)
            subscriptions += subscription
            return false
        }

        // The stopped and degraded conditions are exclusive, with stopped taking precedence; the
        // rooms condition is checked independently of both.
        if (projection.healthPresent) {
            if (projection.stopped) conditions += Condition(
                "health:stopped",
                AlertSeverity.Urgent,
                "Climate controller stopped",
                if (projection.health == "unavailable" || projection.health == "unknown") "Grow Climate has been ${projection.health} for more than 2 minutes."
                else "Grow Climate has not run for more than 2 minutes.",
                entities = setOf(HEALTH),
            )
            else if (projection.health == "Degraded") conditions += Condition(
                "health:degraded",
                AlertSeverity.Urgent,
                "Climate controller degraded",
                projection.errors.values.filter(String::isNotBlank).joinToString("\n").ifBlank { "Grow Climate reports a problem." }.take(600),
                projection.errors.keys.sorted().joinToString(","),
                setOf(HEALTH),
            )
            if (projection.roomErrors.isNotEmpty() || projection.rooms.isNotEmpty()) {
                // Rooms from projection.rooms come first, then roomErrors entries for rooms not
                // already listed, so each room appears once. The body is cut to 600 characters.
                val lines = projection.rooms.map { (room, reason) -> "$room: $reason" } +
                    projection.roomErrors.filterKeys { it !in projection.rooms }.map { (room, reason) -> "$room: $reason" }
                conditions += Condition(
                    "rooms",
                    AlertSeverity.Urgent,
                    "Room climate problem",
                    lines.joinToString("\n").take(600),
                    (projection.rooms.keys + projection.roomErrors.keys).toSortedSet().joinToString(","),
                    setOf(HEALTH),
                )
            }
        }

        TENTS.forEach { tent ->
            val facts = projection.tents[tent.scope]
            val reason = projection.climate[tent.scope].orEmpty()
            val hotC = facts?.hotC
            // False when the tent has no facts at all. Any sensors value other than "ok" counts as
            // bad.
            val sensorsBad = facts?.sensors != "ok" && facts != null
            if (hotC != null) conditions += Condition(
                "temp:${tent.scope}",
                AlertSeverity.Urgent,
                "${tent.label} temperature high",
                "${formatNumber(hotC)} °C (limit ${formatNumber(tent.maxTempC)} °C)." + if (reason in HOT_REASONS) "\nController: $reason." else "",
                entities = setOf(tent.temp, tent.climateStatus),
            )
            if (sensorsBad) conditions += Condition(
                "sensors:${tent.scope}",
                AlertSeverity.Urgent,
                "${tent.label} sensors offline",
                when (facts?.sensors) {
                    "stale" -> "No temperature, humidity or VPD reading for 10 minutes."
                    else -> "Temperature, humidity or VPD has been unavailable for 10 minutes."
                } + if (reason in SENSOR_REASONS) "\nController: $reason." else "",
                facts?.sensors.orEmpty(),
                setOf(tent.temp, tent.rh, tent.vpd, tent.climateStatus),
            )
            // Example: hotC 33.4 with reason "Emergency temperature ventilation" yields only the
            // temperature alert, carrying a Controller line, and no separate climate condition.
            val emergency = (hotC != null && reason in HOT_REASONS) || (sensorsBad && reason in SENSOR_REASONS)
            // Reasons outside URGENT_REASONS, including FAULT_REASONS and any unknown text,
            // produce Info conditions.
            if (reason.isNotEmpty() && !emergency) conditions += Condition(
                "climate:${tent.scope}:${if (reason in URGENT_REASONS) "emergency" else "fault"}",
                if (reason in URGENT_REASONS) AlertSeverity.Urgent else AlertSeverity.Info,
                "${tent.label}: $reason",
                if (reason in URGENT_REASONS) "Grow Climate switched to emergency handling." else "Grow Climate is waiting for the appliance.",
                reason,
                setOf(tent.climateStatus),
            )
        }

        // A first pass collects every offline fan, so the parent check below works regardless of
        // where a parent sits in FANS.
        val offline = mutableSetOf<String>()
        FANS.forEach { fan ->
            val status = states[fan.status]
            // A missing status entity never counts as offline. Any state other than "on", such as
            // "off" or "unavailable", counts only after five minutes without a change.
            if (status != null && status.state != "on" && graceDue(status.lastChanged, FAN_GRACE_MS, "fan:${fan.key}:offline")) offline += fan.key
        }
        FANS.forEach { fan ->
            if (fan.key in offline) {
                // Example: if bloom_controller and bloom_exhaust are both offline, only the
                // controller alert is raised.
                if (fan.parent == null || fan.parent !in offline) {
                    // getValue cannot throw here, because a key enters offline only when its
                    // status state was found.
                    val status = states.getValue(fan.status)
                    conditions += Condition(
                        "fan:${fan.key}:offline",
                        AlertSeverity.Urgent,
                        "${fan.name} offline",
                        "${fan.name} has been ${status.state} for 5 minutes.",
                        entities = setOfNotNull(fan.status, fan.power),
                    )
                }
                // An offline fan skips the stopped check, including when its alert was hidden by
                // its parent.
                return@forEach
            }
            val power = fan.power?.let(states::get) ?: return@forEach
            // A missing or non-numeric setpoint skips the check.
            val target = fan.setpoint?.let(states::get)?.numeric ?: return@forEach
            // A stop needs a positive target and a power reading that is unavailable or exactly 0,
            // unchanged for five minutes. Example: target 40 and power "0" for six minutes raises
            // the alert.
            if (target <= 0.0 || (power.isAvailable && power.numeric != 0.0) || !graceDue(power.lastChanged, FAN_GRACE_MS, "fan:${fan.key}:stopped")) return@forEach
            conditions += Condition(
                "fan:${fan.key}:stopped",
                AlertSeverity.Urgent,
                "${fan.name} stopped",
                "${fan.name} reports ${power.state} while set to ${formatNumber(target)}.",
                entities = setOf(power.entityId),
            )
        }

        PLUGS.forEach { plug ->
            val members = plug.entities.mapNotNull(states::get)
            val unavailable = members.filterNot(EntityState::isAvailable)
            // Entities absent from states are ignored, and a plug with none present never alerts.
            // One unavailable member is enough to start the grace period.
            if (members.isEmpty() || unavailable.isEmpty() || !graceDue(unavailable.minOf(EntityState::lastChanged), PLUG_GRACE_MS, "plug:${plug.key}")) return@forEach
            // Example: a friendly name "Pump State" becomes "Pump".
            val name = plug.name ?: members.first().friendlyName.removeSuffix(" State").removeSuffix(" state")
            conditions += Condition("plug:${plug.key}", AlertSeverity.Urgent, "$name offline", "$name has been unreachable for 10 minutes.", entities = plug.entities.toSet())
        }

        PROBLEMS.forEach {
            if (states[it.entity]?.state == "on") conditions += Condition("problem:${it.entity}", it.severity, it.title, it.body, entities = setOf(it.entity))
        }
        if (states["switch.brummer_mute"]?.state == "on") conditions += Condition(
            "buzzer:muted",
            AlertSeverity.Info,
            "Humidity appliances muted",
            "Humidifier and dehumidifier stay off until the mute ends.",
            entities = setOf("switch.brummer_mute"),
        )
        // A non-numeric battery state is ignored. The comparison is strict, so exactly 20 raises
        // nothing and 19.5 shows "19.5 %".
        states["sensor.riti_fingerbot_battery"]?.numeric?.let { level ->
            if (level < BATTERY_LOW_PERCENT) conditions += Condition(
                "battery:fingerbot",
                AlertSeverity.Info,
                "Fingerbot battery low",
                "${formatNumber(level)} %. The Fingerbot presses the dehumidifier button.",
                entities = setOf("sensor.riti_fingerbot_battery"),
            )
        }

        return Evaluation(conditions, nextGraceDueAtMs, subscriptions)
    }

    /**
     * Whole values print without decimals (31.0 → "31"); others round to one decimal (33.46 →
     * "33.5"). Locale.ROOT keeps the decimal point independent of the device locale.
     */
    internal fun formatNumber(value: Double): String = if (value == Math.rint(value)) value.toLong().toString() else String.format(Locale.ROOT, "%.1f", value)
}
