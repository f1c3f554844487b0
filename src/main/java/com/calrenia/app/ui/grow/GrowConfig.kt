/*
 * Holds the fixed Home Assistant entity ids and display definitions for the grow UI: two tents,
 * fans, switchable devices, supplemental lights, power sensors, room telemetry and custom
 * indicators. Several derived values are built from these lists when the object initialises.
 * `writableEntities` and `CORE_ENTITIES` collect entity ids from the stepper, fan, tent, device
 * and light lists, so adding an entry there also widens them. `numMeta` combines live entity
 * attributes with `NUM_DEFAULTS` through `defaultFor`. `parseIndicators` turns the indicator JSON
 * file into at most `MAX_INDICATORS` checked entries, and `hasGrowControl` tests whether a state
 * map holds enough core entities.
 */
package com.calrenia.app.ui.grow

import com.calrenia.app.data.EntityState
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Single source of truth for every entity id and static definition the UI
 * reads or writes.
 */
object GrowConfig {

    /**
     * The veg tent has no VPD enable toggle (`vpdEnabled` is null), so `writableEntities` adds
     * none for it. Only its day and night targets are steppers. Its band runs from 0.8 to 1.2 with
     * a midpoint of 1.0.
     */
    val VEG = TentConfig(
        id = TentId.Veg,
        temp = "sensor.veg_tent_temperatur",
        rh = "sensor.veg_tent_luftfeuchtigkeit",
        vpd = "sensor.veg_tent_vpd",
        light = "switch.tasmota_162",
        power = "sensor.tasmota_162_power",
        onTime = "input_datetime.veg_on_time",
        offTime = "input_datetime.veg_off_time",
        targetDay = "input_number.veg_target_vpd",
        targetNight = "input_number.veg_target_vpd_night",
        activeTarget = "sensor.veg_active_target_vpd",
        vpdEnabled = null,
        climateStatus = "sensor.grow_climate_veg",
        bandMin = 0.8, bandMax = 1.2, bandMid = 1.0, stageLabel = "VEGETATIVE",
        vpdSteppers = listOf(
            StepperConfig("input_number.veg_target_vpd", "Day target", StepIcon.Sun, NumberFormat.Kpa),
            StepperConfig("input_number.veg_target_vpd_night", "Night target", StepIcon.Moon, NumberFormat.Kpa),
        ),
    )

    /**
     * The bloom tent exposes eight steppers, each with an explicit range in `NUM_DEFAULTS`. Its
     * band of 1.2 to 1.6 starts where the veg band ends.
     */
    val BLOOM = TentConfig(
        id = TentId.Bloom,
        temp = "sensor.bloom_tent_temperatur",
        rh = "sensor.bloom_tent_luftfeuchtigkeit",
        vpd = "sensor.bloom_tent_vpd",
        light = "switch.tasmota_244",
        power = "sensor.tasmota_244_power",
        onTime = "input_datetime.bloom_on_time",
        offTime = "input_datetime.bloom_off_time",
        targetDay = "input_number.bloom_target_vpd",
        targetNight = "input_number.bloom_target_vpd_night",
        activeTarget = "sensor.bloom_active_target_vpd",
        vpdEnabled = "input_boolean.bloom_vpd_enabled",
        climateStatus = "sensor.grow_climate_bloom",
        bandMin = 1.2, bandMax = 1.6, bandMid = 1.4, stageLabel = "FLOWERING",
        vpdSteppers = listOf(
            StepperConfig("input_number.bloom_target_vpd", "Day target", StepIcon.Sun, NumberFormat.Kpa),
            StepperConfig("input_number.bloom_target_vpd_night", "Night target", StepIcon.Moon, NumberFormat.Kpa),
            StepperConfig("input_number.bloom_humidifier_min_off_seconds", "HM restart wait", StepIcon.None, NumberFormat.Seconds),
            StepperConfig("input_number.bloom_vpd_start_buffer", "Day start buf", StepIcon.Sun, NumberFormat.KpaBuffer),
            StepperConfig("input_number.bloom_vpd_stop_buffer", "Day stop buf", StepIcon.Sun, NumberFormat.KpaBuffer),
            StepperConfig("input_number.bloom_vpd_start_buffer_night", "Night start buf", StepIcon.Moon, NumberFormat.KpaBuffer),
            StepperConfig("input_number.bloom_vpd_stop_buffer_night", "Night stop buf", StepIcon.Moon, NumberFormat.KpaBuffer),
            StepperConfig("input_number.bloom_max_humidity_cap", "Max RH cap", StepIcon.None, NumberFormat.PercentRh),
        ),
    )

    /**
     * `TENTS` is ordered veg then bloom. `tent` sends every id other than `TentId.Veg` to BLOOM.
     */
    val TENTS = listOf(VEG, BLOOM)
    fun tent(id: TentId): TentConfig = if (id == TentId.Veg) VEG else BLOOM

    const val VPD_AUTO = "input_boolean.vpd_control_auto"
    const val BUZZER_MUTE = "switch.brummer_mute"
    const val BUZZER_TIMER = "timer.brummer_mute_remaining"
    const val BUZZER_DURATION = "input_number.brummer_mute_duration_min"
    const val FAN_AUTOMATION = "input_boolean.exhaust_throttle_enabled"
    const val EXHAUST_MAX_TEMP = "input_number.exhaust_throttle_max_temp"
    const val EXHAUST_AGGRESSION = "input_number.exhaust_throttle_aggression"
    const val EXHAUST_MIN_SPEED = "input_number.exhaust_throttle_min_speed"
    const val EXHAUST_MAX_SPEED = "input_number.exhaust_throttle_max_speed"

    /**
     * These four entities become writable, and all four also count toward `CORE_ENTITIES`. Their
     * ranges come from the exhaust_throttle entries in `NUM_DEFAULTS`.
     */
    val EXHAUST_STEPPERS = listOf(
        StepperConfig(EXHAUST_MAX_TEMP, "Max Temp", format = NumberFormat.Celsius1),
        StepperConfig(EXHAUST_AGGRESSION, "Aggression", format = NumberFormat.Plain1),
        StepperConfig(EXHAUST_MIN_SPEED, "Min Speed", format = NumberFormat.Integer),
        StepperConfig(EXHAUST_MAX_SPEED, "Max Speed", format = NumberFormat.Integer),
    )

    /**
     * These are the same two setpoint strings as the FANS entries whose last argument is true.
     * They are written out again as literals, so a rename must be made in both places.
     */
    val EXHAUST_SETPOINTS = setOf(
        "input_number.bloom_exhaust_t6_port3",
        "input_number.veg_exhaust_t4_port2",
    )

    const val EXHAUST_DEPENDENCY_ERROR =
        "Switch Fan Automation off before applying a manual exhaust speed"

    /**
     * These constants repeat the literal setpoint and power strings used in FANS. Editing one side
     * does not update the other.
     */
    const val BLOOM_EXHAUST_SETPOINT = "input_number.bloom_exhaust_t6_port3"
    const val BLOOM_T6_NOW = "sensor.bloom_tent_bloom_exhaust_6_aktuelle_leistung"
    const val BLOOM_VENTILATE_SETPOINT = "input_number.bloom_ventilate_port2"
    const val BLOOM_VENTILATOR_NOW = "sensor.bloom_tent_ac_ventilator_aktuelle_leistung"
    const val VEG_EXHAUST_SETPOINT = "input_number.veg_exhaust_t4_port2"
    const val VEG_T4_NOW = "sensor.veg_tent_veg_exhaust_4_aktuelle_leistung"

    /**
     * Each fan's setpoint is added to `writableEntities`. Each setpoint also gets `FAN_DEFAULT` in
     * `NUM_DEFAULTS`, through the loop over FANS.
     */
    val FANS = listOf(
        FanConfig("bloom_exhaust", "input_number.bloom_exhaust_t6_port3",
            "sensor.bloom_tent_bloom_exhaust_6_aktuelle_leistung", "Bloom Exhaust", "T6 · PORT 3", true),
        FanConfig("veg_exhaust", "input_number.veg_exhaust_t4_port2",
            "sensor.veg_tent_veg_exhaust_4_aktuelle_leistung", "Veg Exhaust", "T4 · PORT 2", true),
        FanConfig("bloom_ventilate", "input_number.bloom_ventilate_port2",
            "sensor.bloom_tent_ac_ventilator_aktuelle_leistung", "Bloom Ventilate", "PORT 2", false),
    )

    const val BATTERY = "sensor.riti_fingerbot_battery"
    const val BATTERY_DEVICE_NAME = "Fingerbot Plus 101B41"
    const val PRICE = "sensor.strom_effective_price"
    const val PRICE_FALLBACK = 0.29

    /**
     * Every entity here becomes writable. The last entry reuses `FAN_AUTOMATION` and has a null
     * power sensor, and its entity is already in the set.
     */
    val DEVICES = listOf(
        DeviceConfig("tasmota_162", "switch.tasmota_162", "sensor.tasmota_162_power", "Veg Tent Light", "SWITCH · tasmota_162", DeviceIcon.Lightbulb),
        DeviceConfig("tasmota_244", "switch.tasmota_244", "sensor.tasmota_244_power", "Bloom Tent Light", "SWITCH · tasmota_244", DeviceIcon.Lightbulb),
        DeviceConfig("dehumidifier", "switch.dehumidifier_virtual", "sensor.tasmota_190_power", "Dehumidifier", "VIRTUAL · t190", DeviceIcon.Droplet),
        DeviceConfig("tasmota_234", "switch.tasmota_234", "sensor.tasmota_234_power", "Humidifier", "SWITCH · tasmota_234", DeviceIcon.Humidifier),
        DeviceConfig("infrared", "switch.infrared_light", "sensor.tasmota_101_power", "Infrared Light", "SWITCH · tasmota_101", DeviceIcon.Infrared),
        DeviceConfig("deepred", "switch.deepred_light", "sensor.tasmota_104_power", "DeepRed light", "SWITCH · deepred_light", DeviceIcon.DeepRed),
        DeviceConfig("sidelights", "switch.side_lights", "sensor.side_lights_derzeitiger_verbrauch", "Side Lights", "TAPO · side_lights", DeviceIcon.Lightbulb),
        DeviceConfig("exThrottleEnabled", FAN_AUTOMATION, null, "Fan Automation", "AUTO EXHAUST · exhaust_throttle_enabled", DeviceIcon.Cpu),
    )

    // Supplemental light controllers: master switch, light and timer windows.
    val SUPPLEMENTAL_LIGHTS = listOf(
        SupplementalLightConfig(
            key = "ir",
            title = "Infrared Light",
            shortName = "IR",
            timersSub = "4 timers",
            enable = "input_boolean.ir_light_enabled",
            enableLabel = "IR enabled (master)",
            light = "switch.infrared_light",
            power = "sensor.tasmota_101_power",
            lightName = "Infrared",
            icon = DeviceIcon.Infrared,
            windows = listOf(
                TimerWindowConfig(
                    label = "W1",
                    on = "input_datetime.ir_timer1_on",
                    off = "input_datetime.ir_timer1_off",
                ),
                TimerWindowConfig(
                    label = "W2",
                    on = "input_datetime.ir_timer2_on",
                    off = "input_datetime.ir_timer2_off",
                ),
            ),
            staleHonesty = false,
        ),
        SupplementalLightConfig(
            key = "dr",
            title = "DeepRed Light",
            shortName = "DeepRed",
            timersSub = "4 timers",
            enable = "input_boolean.deepred_light_enabled",
            enableLabel = "DeepRed enabled (master)",
            light = "switch.deepred_light",
            power = "sensor.tasmota_104_power",
            lightName = "DeepRed",
            icon = DeviceIcon.DeepRed,
            windows = listOf(
                TimerWindowConfig(
                    label = "W1",
                    on = "input_datetime.dr_timer1_on",
                    off = "input_datetime.dr_timer1_off",
                ),
                TimerWindowConfig(
                    label = "W2",
                    on = "input_datetime.dr_timer2_on",
                    off = "input_datetime.dr_timer2_off",
                ),
            ),
            staleHonesty = false,
        ),
        SupplementalLightConfig(
            key = "sl",
            title = "Side Lights",
            shortName = "Side",
            timersSub = "1 timer",
            enable = "input_boolean.sl_light_enabled",
            enableLabel = "Side Lights enabled (master)",
            light = "switch.side_lights",
            power = "sensor.side_lights_derzeitiger_verbrauch",
            lightName = "Side Lights",
            icon = DeviceIcon.Lightbulb,
            windows = listOf(
                TimerWindowConfig(
                    label = "W1",
                    on = "input_datetime.sl_timer1_on",
                    off = "input_datetime.sl_timer1_off",
                ),
            ),
            staleHonesty = true,
        ),
    )

    // Power sensors with their ARGB chart colours
    val POWER_DEVICES = listOf(
        PowerDevice("sensor.tasmota_162_power", "Veg Light", 0xFF51C672),
        PowerDevice("sensor.tasmota_244_power", "Bloom Light", 0xFFED46A5),
        PowerDevice("sensor.tasmota_190_power", "Dehumidifier", 0xFF28D6DF),
        PowerDevice("sensor.tasmota_234_power", "Humidifier", 0xFF3FAFF3),
        PowerDevice("sensor.tasmota_101_power", "Infrared", 0xFFDD503F),
        PowerDevice("sensor.tasmota_104_power", "DeepRed", 0xFFD75555),
        PowerDevice("sensor.side_lights_derzeitiger_verbrauch", "Side Lights", 0xFFCFB656),
    )

    /** Exact set of entities the app may write. */
    val writableEntities: Set<String> = buildSet {
        // Because this is a set, ids that appear in several lists are stored once. For example,
        // switch.tasmota_162 is both VEG.light and a DEVICES entity, and switch.infrared_light is
        // both a device and a supplemental light. Power and climate sensors are never added here,
        // so they stay read-only.
        add(VPD_AUTO); add(BUZZER_MUTE); add(BUZZER_DURATION); add(FAN_AUTOMATION)
        EXHAUST_STEPPERS.forEach { add(it.entity) }
        FANS.forEach { add(it.setpoint) }
        for (t in TENTS) {
            add(t.light); add(t.onTime); add(t.offTime)
            // Only tents with a non-null enable toggle contribute one. With the current lists,
            // that adds input_boolean.bloom_vpd_enabled.
            t.vpdEnabled?.let { add(it) }
            t.vpdSteppers.forEach { add(it.entity) }
        }
        DEVICES.forEach { add(it.entity) }
        // Each supplemental light contributes its master enable, its switch, and the on and off
        // time of every timer window. That is three ids for the side lights and six for each of
        // the other two lights.
        SUPPLEMENTAL_LIGHTS.forEach { light ->
            add(light.enable)
            add(light.light)
            light.windows.forEach { window ->
                add(window.on)
                add(window.off)
            }
        }
    }

    /**
     * `numMeta` reads `min`, `max` and `step` from these records. `FAN_DEFAULT` therefore spans 0
     * to 10 in steps of 1, and it is also what `defaultFor` returns for unknown non-"number." ids.
     */
    val FAN_DEFAULT = NumDefault(0.0, 10.0, 1.0)
    val ROOM_TARGET_DEFAULT = NumDefault(20.0, 90.0, 1.0)
    val BUZZER_DURATION_DEFAULT = NumDefault(5.0, 480.0, 5.0)

    /**
     * Any entity missing from this map is handled by `defaultFor`'s prefix rule instead of
     * failing.
     */
    val NUM_DEFAULTS: Map<String, NumDefault> = buildMap {
        put("input_number.bloom_humidifier_min_off_seconds", NumDefault(30.0, 300.0, 5.0))
        put("input_number.bloom_target_vpd", NumDefault(0.0, 2.0, 0.05))
        put("input_number.bloom_target_vpd_night", NumDefault(0.0, 2.0, 0.05))
        put("input_number.veg_target_vpd", NumDefault(0.0, 2.0, 0.05))
        put("input_number.veg_target_vpd_night", NumDefault(0.0, 2.0, 0.05))
        // All four bloom buffer entities, day and night, share one range: 0 to 0.5 in steps of
        // 0.05.
        for (s in listOf(
            "input_number.bloom_vpd_start_buffer", "input_number.bloom_vpd_stop_buffer",
            "input_number.bloom_vpd_start_buffer_night", "input_number.bloom_vpd_stop_buffer_night",
        )) put(s, NumDefault(0.0, 0.5, 0.05))
        put("input_number.bloom_max_humidity_cap", NumDefault(40.0, 90.0, 1.0))
        put("input_number.exhaust_throttle_max_temp", NumDefault(18.0, 40.0, 0.5))
        put("input_number.exhaust_throttle_aggression", NumDefault(0.3, 3.0, 0.1))
        put("input_number.exhaust_throttle_min_speed", NumDefault(0.0, 10.0, 1.0))
        put("input_number.exhaust_throttle_max_speed", NumDefault(0.0, 10.0, 1.0))
        // This runs over FANS, so each fan setpoint listed there receives `FAN_DEFAULT` without a
        // separate entry.
        for (f in FANS) put(f.setpoint, FAN_DEFAULT)
        put("input_number.brummer_mute_duration_min", BUZZER_DURATION_DEFAULT)
    }

    /**
     * The value 30.0 lies inside the 5 to 480 range of `BUZZER_DURATION_DEFAULT`.
     */
    const val BUZZER_DURATION_FALLBACK_VALUE = 30.0

    /** Live min/max/step/value for a number entity, preferring HA attributes and
     *  falling back to the static defaults. */
    fun numMeta(entity: String, effective: EffectiveState, fallback: NumDefault = defaultFor(entity)): NumMeta {
        // `st` is null when the entity is absent from the effective state, and then all three
        // bounds come from `fallback`. Each attribute falls back on its own. For example, if
        // bloom_target_vpd reports min 0.5 but no step, the result is min 0.5, max 2.0, step 0.05.
        val st = effective.st(entity)
        val min = st?.attrDouble("min") ?: fallback.min
        val max = st?.attrDouble("max") ?: fallback.max
        // A step attribute of zero or below is rejected in favour of the default step.
        val step = st?.attrDouble("step")?.takeIf { it > 0 } ?: fallback.step
        return NumMeta(entity, min, max, step, effective.numS(entity))
    }

    /**
     * An id found in `NUM_DEFAULTS` wins. Otherwise, an id starting with "number." gets 20 to 90
     * in steps of 1, and anything else, such as an unlisted input_number, gets 0 to 10 in steps of
     * 1.
     */
    fun defaultFor(entity: String): NumDefault = NUM_DEFAULTS[entity]
        ?: if (entity.startsWith("number.")) ROOM_TARGET_DEFAULT else FAN_DEFAULT

    // Room telemetry / estimator
    const val ROOM_RH = "sensor.room_humidity"
    const val ROOM_TEMP = "sensor.room_temperature"
    const val ROOM_DEW = "sensor.room_dewpoint"
    const val ROOM_VPD = "sensor.room_vpd"
    const val ROOM_RH_EST = "sensor.room_humidity_est"
    const val ROOM_TEMP_EST = "sensor.room_temperature_est"
    const val ROOM_DEW_EST = "sensor.room_dewpoint_est"
    const val ROOM_VPD_EST = "sensor.room_vpd_est"
    const val ROOM_HEALTH = "sensor.room_estimator_health"
    /**
     * This is the same switch id as the dehumidifier entry in DEVICES.
     */
    const val ROOM_DEHUMIDIFIER = "switch.dehumidifier_virtual"

    /**
     * These two strings equal the tents' `climateStatus` values. Together with `CLIMATE_HEALTH`
     * they form part of `CORE_ENTITIES`.
     */
    const val CLIMATE_BLOOM = "sensor.grow_climate_bloom"
    const val CLIMATE_VEG = "sensor.grow_climate_veg"
    const val CLIMATE_HEALTH = "sensor.grow_climate_health"
    /**
     * `isRoomSensor` uses this prefix, and it also requires a string room_id attribute.
     */
    const val ROOMS_PREFIX = "sensor.grow_climate_room_"
    const val CAMERA_PREFIX = "camera.riti_cam_"
    /**
     * The pattern is anchored and accepts only lowercase letters, digits and underscores after the
     * prefix. camera.riti_cam_tent_1 matches; camera.riti_cam_Tent does not.
     */
    val CAMERA_REGEX = Regex("^camera\\.riti_cam_[a-z0-9_]+$")

    /** Health heartbeat freshness bound, in seconds. */
    const val HEALTH_FRESH_SECONDS = 30

    // App-local, user-chosen indicators.
    const val INDICATORS_PATH = "/local/calrenia-custom.json"
    /**
     * `parseIndicators` stops once this many valid entries have been collected.
     */
    const val MAX_INDICATORS = 6
    /**
     * The pattern requires a lowercase domain, one dot and a lowercase object id.
     * `parseIndicators` lowercases the entity before matching, so "Switch.Smoke" is accepted as
     * switch.smoke.
     */
    private val INDICATOR_ENTITY = Regex("^[a-z_]+\\.[a-z0-9_]+$")

    // Age after which a power reading counts as stale.
    const val POWER_STALE_MS = 60_000L

    private const val KPA_LABEL_DAY = "Day target"
    private const val KPA_LABEL_NIGHT = "Night target"

    /** Icon ids accepted for indicators. */
    val INDICATOR_ICONS = setOf(
        "smoke", "fire", "water", "door", "window", "motion",
        "bell", "shield", "power", "thermo", "alert", "dot",
    )

    /** Built-in indicator quick-picks. */
    val KNOWN_INDICATORS: List<IndicatorConfig> = listOf(
        IndicatorConfig(
            "switch.dht_room_and_smoke_secondary_smoke_detector_power",
            "Smoke detector", "smoke", "off", "ARMED", "OFF",
        ),
    )

    /**
     * Validate `/local/calrenia-custom.json`. Every field is re-validated, so a
     * bad file still cannot name invalid entities or labels.
     * @throws IllegalArgumentException for a document that is not a readable JSON object.
     */
    @Throws(JSONException::class)
    fun parseIndicators(json: String?): List<IndicatorConfig> {
        // Null, empty or whitespace-only input yields no indicators instead of an error.
        if (json.isNullOrBlank()) return emptyList()
        val trimmed = json.trim()
        // The first non-blank character picks the path. Any `JSONException` raised in this block,
        // whether from parsing or from a leading character other than '[' or '{', is rethrown as
        // `IllegalArgumentException`.
        val root = try {
            val first = trimmed.first()
            // A JSON-array document has no indicators and yields the empty list.
            if (first == '[') {
                // The array is parsed only to confirm that it is well-formed. A malformed array
                // still raises the wrapped exception, while a valid one returns the empty list.
                JSONArray(trimmed)
                return emptyList()
            }
            if (first != '{') throw JSONException("not a JSON object")
            JSONObject(trimmed)
        } catch (error: JSONException) {
            throw IllegalArgumentException("Unreadable indicator file", error)
        }
        // A missing "indicators" key, or one whose value is not an array, gives an empty list.
        val source = root.optJSONArray("indicators") ?: return emptyList()
        val result = mutableListOf<IndicatorConfig>()
        val seen = mutableSetOf<String>()
        for (i in 0 until source.length()) {
            // Array items that are not objects are skipped and do not count toward the limit.
            val item = source.optJSONObject(i) ?: continue
            // A non-string entity becomes "", which fails the pattern. The id is trimmed and cut
            // to 80 characters before lowercasing. `seen.add` returns false for repeats, so the
            // first occurrence of an id wins.
            val entity = text(item.opt("entity"), 80).lowercase()
            if (!INDICATOR_ENTITY.matches(entity) || !seen.add(entity)) continue
            val rawIcon = item.opt("icon")
            val icon = if (rawIcon is String) rawIcon else null
            // Any non-null JSON value is accepted here through `toString`. For example, true
            // becomes "true" and 1 becomes "1". The result is trimmed, cut to 40 characters and
            // lowercased, and blank results become "on".
            val alertState = if (item.has("alert_state") && !item.isNull("alert_state")) {
                item.get("alert_state").toString()
            } else {
                "on"
            }.trim().take(40).lowercase().ifEmpty { "on" }
            // A missing or non-string name gives an empty name. An icon outside `INDICATOR_ICONS`
            // becomes "dot", and blank ok or alert texts default to "OK" and "ALARM".
            result += IndicatorConfig(
                entity = entity,
                name = text(item.opt("name"), 24),
                icon = if (icon != null && icon in INDICATOR_ICONS) icon else "dot",
                alertState = alertState,
                okText = text(item.opt("ok_text"), 16).ifEmpty { "OK" },
                alertText = text(item.opt("alert_text"), 16).ifEmpty { "ALARM" },
            )
            // The check runs after each accepted entry, so at most six are returned. Later entries
            // in the file are ignored.
            if (result.size >= MAX_INDICATORS) break
        }
        return result
    }

    /**
     * Non-string values become "". Trimming happens before truncation, so "  Smoke  " with limit
     * 24 yields "Smoke".
     */
    private fun text(value: Any?, limit: Int): String =
        (value as? String)?.trim()?.take(limit).orEmpty()

    /**
     * Tells whether a state map is really carrying grow-control data: true when
     * at least half of [CORE_ENTITIES] are present.
     */
    fun hasGrowControl(entities: Map<String, EntityState>): Boolean {
        // `CORE_ENTITIES` currently holds 8 ids: 4 fixed ones plus 4 exhaust steppers. With 3
        // present, 6 >= 8 is false; with 4 present, 8 >= 8 is true. An empty map gives false.
        val present = CORE_ENTITIES.count { entities.containsKey(it) }
        return present * 2 >= CORE_ENTITIES.size
    }

    /** Sort/filter discriminator: is this one of the per-room virtual sensors? */
    fun isRoomSensor(entity: EntityState): Boolean =
        entity.entityId.startsWith(ROOMS_PREFIX) && entity.attributes.opt("room_id") is String

    /**
     * Object properties initialise in declaration order, before any function is called. Declaring
     * this after `hasGrowControl` is therefore fine, and `EXHAUST_STEPPERS` is already built by
     * this point.
     */
    val CORE_ENTITIES: List<String> = buildList {
        add(CLIMATE_VEG); add(CLIMATE_BLOOM); add(CLIMATE_HEALTH); add(FAN_AUTOMATION)
        EXHAUST_STEPPERS.forEach { add(it.entity) }
    }
}
