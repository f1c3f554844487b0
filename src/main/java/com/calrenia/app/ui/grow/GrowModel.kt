/*
 * Turns a map of entity states, plus pending local changes, into the view objects a grow dashboard
 * renders. derive is the entry point: it wraps both maps in one EffectiveState and hands that to
 * every builder. Each builder reads that state through the same accessors and formats numbers with
 * GrowFormat, so staged values and live values are shown the same way. Nothing is stored between
 * calls; the current time comes in as nowMs, so every time-based label is computed again on each
 * derive call. The UI-only inputs come in through GrowUiState: chart data, collapsed sections, the
 * accuracy score and a recent mute-duration override.
 */
package com.calrenia.app.ui.grow

import com.calrenia.app.core.net.EntityStore
import com.calrenia.app.data.EntityState
import com.calrenia.app.ui.theme.RgIndicatorLevel
import com.calrenia.app.ui.theme.RgTone
import org.json.JSONObject
import kotlin.math.floor
import kotlin.math.max

object GrowModel {
    const val ACCURACY_TOLERANCE = 0.1
    const val CLIMATE_SAMPLES = 48
    private const val DASH = "—"

    /** Time after a local mute-duration change during which the local value is shown instead of the server's. */
    const val MUTE_DURATION_ECHO_MS = 3000L

    /**
     * Accepts exactly two digits, a colon and two digits, so "07:30" passes while "7:30" and
     * "07:30:00" do not.
     */
    private val HHMM = Regex("""^\d{2}:\d{2}$""")

    /**
     * Null ids are skipped. The result is true as soon as one non-null id is a key of the map, and
     * false for an empty id list.
     */
    private fun Map<String, EntityState>.anyOf(vararg ids: String?): Boolean =
        ids.any { id -> id != null && id in this }

    /**
     * Decides which dashboard sections have any backing entity, using only key presence in the raw
     * map and not availability or pending edits.
     */
    fun sections(entities: Map<String, EntityState>): GrowSections {
        val power = entities.anyOf(*GrowConfig.POWER_DEVICES.map { it.entity }.toTypedArray())
        val growControl = GrowConfig.hasGrowControl(entities)
        // Tent cards are shown if either the grow-control setup or any power device exists.
        val tents = growControl || power
        val climate = entities.anyOf(
            *GrowConfig.TENTS.flatMap { listOf(it.temp, it.rh, it.vpd) }.toTypedArray(),
        )
        // Holds the ids of tents that have at least one of their light, on-time or off-time
        // entities.
        val lights = GrowConfig.TENTS.filter { tent ->
            entities.anyOf(*listOf(tent.light, tent.onTime, tent.offTime).toTypedArray())
        }.map { it.id }.toSet()
        // Holds the ids of tents that have a VPD stepper, an active-target entity or an enable
        // switch. The list concatenation is needed because vpdEnabled may be null, and anyOf skips
        // null.
        val vpdTentIds = GrowConfig.TENTS.filter { tent ->
            entities.anyOf(*(tent.vpdSteppers.map { it.entity } + tent.activeTarget + tent.vpdEnabled)
                .toTypedArray())
        }.map { it.id }.toSet()
        val room = entities.anyOf(
            "sensor.room_temperature", "sensor.room_humidity", "sensor.room_vpd",
            "sensor.room_dewpoint", "sensor.room_temperature_est", "sensor.room_humidity_est",
            "sensor.room_vpd_est", "sensor.room_dewpoint_est", "sensor.room_estimator_health",
            "switch.dehumidifier_virtual",
        )
        val devices = entities.anyOf(
            *(GrowConfig.EXHAUST_STEPPERS.map { it.entity } + listOf(
                "input_boolean.exhaust_throttle_enabled",
                "sensor.bloom_tent_bloom_exhaust_6_aktuelle_leistung",
                "sensor.veg_tent_veg_exhaust_4_aktuelle_leistung",
            )).toTypedArray(),
        )
        return GrowSections(
            tents = tents,
            power = power,
            battery = "sensor.riti_fingerbot_battery" in entities,
            setupFound = growControl,
            roomEstimator = room,
            lightTents = lights,
            vpdTents = vpdTentIds,
            exhaust = devices,
            muteDuration = "input_number.brummer_mute_duration_min" in entities,
            vpdAutomation = "input_boolean.vpd_control_auto" in entities,
        )
    }

    /**
     * Builds a switch row with its on flag, staged flag and availability all read from the same
     * effective state, so a staged toggle shows its new position.
     */
    fun toggle(eff: EffectiveState, entity: String, label: String = "", sub: String = ""): ToggleView =
        ToggleView(entity, eff.onS(entity), eff.isStaged(entity), eff.avail(entity), label, sub)

    private fun timeField(eff: EffectiveState, entity: String, label: String) =
        TimeFieldView(entity, label, eff.timeS(entity), eff.isStaged(entity), eff.avail(entity))

    /**
     * Any value that is not in the HH:MM form, such as an empty or "unknown" time, becomes a dash
     * in the photoperiod text.
     */
    private fun timeOrDash(value: String) = if (HHMM.matches(value)) value else "—"

    fun formatNumber(value: Double?, format: NumberFormat): String {
        // Null and NaN both show a dash, so callers can pass an unparsed reading straight through.
        if (value == null || value.isNaN()) return "—"
        return when (format) {
            NumberFormat.Kpa -> GrowFormat.fixed(value, 2)
            NumberFormat.KpaBuffer -> "±${GrowFormat.fixed(value, 2)}"
            // Percent, seconds and integer formats round to a whole number, while kPa keeps two
            // decimals; for example, 1.234 kPa shows as "1.23".
            NumberFormat.PercentRh -> GrowFormat.jsRound(value).toString()
            NumberFormat.Seconds, NumberFormat.Integer -> GrowFormat.jsRound(value).toString()
            NumberFormat.Celsius1, NumberFormat.Plain1 -> GrowFormat.fixed(value, 1)
        }
    }

    /**
     * When boundsDisable is false, the buttons depend only on availability. When it is true, a
     * button turns off once the value reaches the matching bound. A null value keeps both buttons
     * enabled, so the user can still set an unknown value.
     */
    private fun stepper(eff: EffectiveState, config: StepperConfig, boundsDisable: Boolean): StepperView {
        val meta = GrowConfig.numMeta(config.entity, eff)
        val value = meta.value
        val avail = eff.avail(config.entity)
        return StepperView(
            entity = config.entity,
            label = config.label,
            icon = config.icon,
            valueText = formatNumber(value, config.format),
            unit = config.format.unit,
            staged = eff.isStaged(config.entity),
            canDecrement = avail && (!boundsDisable || value == null || value > meta.min),
            canIncrement = avail && (!boundsDisable || value == null || value < meta.max),
        )
    }

    /**
     * Truthiness in the style of a scripting language: null, JSON null, false, zero, NaN and the
     * empty string are false. Any other object, including an empty JSON object, is true.
     */
    private fun truthy(value: Any?): Boolean = when (value) {
        null, JSONObject.NULL -> false
        is Boolean -> value
        is Number -> value.toDouble() != 0.0 && !value.toDouble().isNaN()
        is String -> value.isNotEmpty()
        else -> true
    }

    /**
     * Anything that is not a Number gives null, including numeric strings, and so do NaN and
     * infinities.
     */
    private fun finiteNumber(value: Any?): Double? {
        val number = value as? Number ?: return null
        return number.toDouble().takeIf(Double::isFinite)
    }

    fun vpdTone(vpd: Double?, min: Double, max: Double) = when {
        vpd == null -> VpdTone.None
        // Both band edges count as in band; for example, 1.5 in the band 0.9..1.5 is InBand.
        vpd >= min && vpd <= max -> VpdTone.InBand
        else -> VpdTone.OutOfBand
    }

    /**
     * Maps 18 °C to 0 and 32 °C to 1, linearly, and clamps outside that range; for example, 25 °C
     * gives 7/14 = 0.5. A missing temperature is treated as 18 and gives an empty ring.
     */
    fun ringFraction(temp: Double?): Float =
        (((temp ?: 18.0) - 18.0) / 14.0).coerceIn(0.0, 1.0).toFloat()

    fun tentView(eff: EffectiveState, tent: TentConfig): TentView {
        val temp = eff.numS(tent.temp, 1)
        val rh = eff.numS(tent.rh, 0)
        val vpd = eff.numS(tent.vpd, 2)
        val lightOn = eff.onS(tent.light)
        val unavailable = eff.st(tent.light) == null
        val rawPower = eff.numS(tent.power, 1)
        val climate = eff.st(tent.climateStatus)
        // The controller counts as autonomous only when the attribute is exactly Boolean false; a
        // missing attribute or any other value leaves it non-autonomous.
        val autonomous = climate?.attributes?.opt("humidity_control") == false
        // Prefers the climate-status target attribute, if it is a finite positive number, over the
        // active-target entity, which must also be finite and positive.
        val autoTarget = (climate?.attributes?.opt("target")?.let(::finiteNumber)?.takeIf { it > 0.0 })
            ?: eff.numS(tent.activeTarget)?.takeIf { it.isFinite() && it > 0.0 }
        val target = if (autonomous) autoTarget else null
        // An autonomous target gives a band of ±0.3 kPa around it; for example, a target of 1.2
        // gives 0.9..1.5. Otherwise the tent's fixed bandMin and bandMax apply.
        val bandMin = target?.let { it - 0.3 } ?: tent.bandMin
        val bandMax = target?.let { it + 0.3 } ?: tent.bandMax
        // In non-autonomous mode the tone is shown only if a day, night or active target entity
        // exists. In autonomous mode a target must have been resolved; without one the tone is
        // None.
        val tone = if (!autonomous) {
            if (listOf(tent.targetDay, tent.targetNight, tent.activeTarget).any { eff.st(it) != null }) {
                vpdTone(vpd, bandMin, bandMax)
            } else VpdTone.None
        } else if (target != null) {
            vpdTone(vpd, bandMin, bandMax)
        } else VpdTone.None
        val onTime = timeField(eff, tent.onTime, "Lights on")
        val offTime = timeField(eff, tent.offTime, "Lights off")
        return TentView(
            id = tent.id,
            ringLabel = "${tent.id.key.uppercase()} · TEMPERATURE",
            stageChip = tent.stageLabel,
            temp = temp,
            tempText = GrowFormat.fixedOrDash(temp, 1),
            badge = temp?.let { "${GrowFormat.fixed(it, 1)}°" } ?: "—",
            rh = rh,
            rhText = rh?.let(GrowFormat::jsNumber) ?: "—",
            vpd = vpd,
            vpdText = GrowFormat.fixedOrDash(vpd, 2),
            vpdTone = tone,
            vpdRangeText = when (tone) {
                VpdTone.InBand -> "in range"
                VpdTone.OutOfBand -> "out of range"
                VpdTone.None -> "—"
            },
            ringFraction = ringFraction(temp),
            lightStatText = when {
                unavailable -> "—"
                !lightOn -> "stand-by"
                rawPower != null -> GrowFormat.jsRound(rawPower).toString()
                else -> "—"
            },
            lightStandby = !lightOn && !unavailable,
            light = TentLightView(
                toggle = toggle(eff, tent.light),
                name = if (lightOn) "Light ON" else "Light OFF",
                powerText = if (lightOn) "${rawPower?.let { GrowFormat.fixed(it, 1) } ?: "0"} W" else "0 W",
                photoperiodText = "photoperiod ${timeOrDash(onTime.value)} → ${timeOrDash(offTime.value)}",
                onTime = onTime,
                offTime = offTime,
            ),
            vpdBlock = vpdBlock(eff, tent),
            bandMin = bandMin,
            bandMax = bandMax,
        )
    }

    /**
     * Tents without an enable switch get a plain target block: no toggle, never dimmed, and status
     * placed after all steppers. Tents with one get the automation block, dimmed while off, with
     * the climate-controller status placed after the second stepper.
     */
    private fun vpdBlock(eff: EffectiveState, tent: TentConfig): VpdBlockView {
        val steppers = tent.vpdSteppers.map { stepper(eff, it, false) }
        val active = activeTargetText(eff.st(tent.activeTarget))
        val enabledId = tent.vpdEnabled
            ?: return VpdBlockView(
                tent = tent.id,
                title = "VPD Target",
                sub = "exhaust assist",
                automation = null,
                dimmed = false,
                statusAfterIndex = steppers.size,
                activeText = active,
                climateStatus = null,
                steppers = steppers,
            )
        val enabled = eff.onS(enabledId)
        return VpdBlockView(
            tent = tent.id,
            title = "VPD Automation",
            sub = if (enabled) "engaged" else "disabled",
            automation = toggle(eff, enabledId),
            dimmed = !enabled,
            statusAfterIndex = 2,
            activeText = active,
            climateStatus = climateStatus(eff.st(tent.climateStatus)),
            steppers = steppers,
        )
    }

    /**
     * Examples: state "1.15" with mode "veg" gives "Active 1.15 kPa · veg". State "unknown" with
     * is_day true gives "Active — · day". An unparseable state with neither attribute gives
     * "Active — · disabled".
     */
    fun activeTargetText(state: EntityState?): String {
        if (state == null) return "Active —"
        val mode = state.attr("mode")?.let(GrowFormat::jsValue).orEmpty()
        val day = state.attr("is_day")
        // A non-empty mode wins over is_day; is_day counts only when it is a real Boolean, not a
        // string.
        val modeLabel = when {
            mode.isNotEmpty() -> " · $mode"
            day == true -> " · day"
            day == false -> " · night"
            else -> ""
        }
        val value = EffectiveState.parseFloat(state.state)
        return if (state.state == "unknown" || state.state == "unavailable" || value == null) {
            "Active —${modeLabel.ifEmpty { " · disabled" }}"
        } else "Active ${GrowFormat.fixed(value, 2)} kPa$modeLabel"
    }

    /**
     * Builds a one-line summary of the climate controller's target, humidifier start threshold,
     * restart wait and fan state. A missing entity gives the "starting" text instead.
     */
    fun climateStatus(state: EntityState?): ClimateStatusView {
        if (state == null) return ClimateStatusView("Climate controller starting", "")
        val target = state.attr("target")
        // The target may arrive as a number or a numeric string. A target that is present but
        // unparseable prints as "NaN kPa", while an absent one prints "disabled".
        val targetNumber = when (target) {
            is Number -> target.toDouble()
            is String -> target.toDoubleOrNull()
            else -> null
        }
        val thresholds = state.attributes?.optJSONObject("thresholds")
        // JSON null counts as absent and shows a dash; a present value that is not numeric shows
        // "NaN".
        val hmStart = thresholds?.opt("hm_start")?.takeIf { it != JSONObject.NULL }
        val hmStartLabel = when (hmStart) {
            null -> "—"
            is Number -> GrowFormat.fixed(hmStart.toDouble(), 2)
            else -> hmStart.toString().toDoubleOrNull()?.let { n -> GrowFormat.fixed(n, 2) } ?: "NaN"
        }
        val reported = state.attr("fan_reported")?.let(GrowFormat::jsValue) ?: "—"
        // A falsy fan_reason, such as an empty string or zero, falls back to "checking". A falsy
        // restart wait prints as 0 seconds.
        val reason = state.attr("fan_reason")?.takeIf(::truthy)?.let(GrowFormat::jsValue) ?: "checking"
        val details = "Target ${target?.let { "${targetNumber?.let { n -> GrowFormat.fixed(n, 2) } ?: "NaN"} kPa" } ?: "disabled"} · " +
            "Humidifier starts $hmStartLabel · " +
            "restart wait ${state.attr("hm_restart_remaining").takeIf(::truthy)?.let(GrowFormat::jsValue) ?: "0"}s · " +
            "Fan $reported ($reason)"
        return ClimateStatusView(state.state, details)
    }

    /**
     * last_tick is read as epoch seconds and compared with nowMs converted to seconds. For
     * example, nowMs 1_000_010_500 and last_tick 1_000_000.0 give 10.5, which floors to 10 s.
     * Ticks in the future clamp to 0.
     */
    fun controllerHealth(eff: EffectiveState, nowMs: Long): ControllerHealthView {
        val state = eff.st("sensor.grow_climate_health")
            ?: return ControllerHealthView("Climate controller unavailable", false)
        val lastTick = state.attrDouble("last_tick")
        val ageSeconds = lastTick?.let { max(0L, floor(nowMs / 1000.0 - it).toLong()) }
        // A missing or non-numeric last_tick makes the controller count as stale, whatever its
        // state text says.
        val ready = ageSeconds != null && ageSeconds < GrowConfig.HEALTH_FRESH_SECONDS
        // running is true only when the updates are fresh and the state is exactly "Running", with
        // case mattering.
        val running = ready && state.state == "Running"
        val text = if (!ready) "Climate controller updates stale"
        else "Climate controller ${state.state.lowercase()} · checked ${ageSeconds}s ago"
        return ControllerHealthView(text, running)
    }

    fun buzzerView(
        eff: EffectiveState,
        nowMs: Long,
        durationOverride: Double? = null,
    ): BuzzerView {
        val timer = eff.st("timer.brummer_mute_remaining")
        val finishesAt = timer?.attr("finishes_at")
        val remainingRaw = timer?.attr("remaining")
        // An active timer with a finishes_at timestamp counts down against nowMs. Otherwise, a
        // truthy remaining attribute is parsed as hours:minutes:seconds. In every other case the
        // remaining time is zero.
        val remaining = when {
            timer?.state == "active" && finishesAt != null && truthy(finishesAt) -> {
                // An unparseable timestamp gives zero seconds rather than falling through to the
                // remaining attribute.
                val seconds = EntityStore.timestamp(finishesAt)?.let { finish ->
                    maxOf(0.0, finish - nowMs / 1000.0)
                } ?: 0.0
                seconds
            }
            remainingRaw != null && truthy(remainingRaw) ->
                GrowFormat.parseHms(remainingRaw.toString()) ?: 0.0
            else -> 0.0
        }
        val muted = eff.onS("switch.brummer_mute")
        val meta = GrowConfig.numMeta(
            "input_number.brummer_mute_duration_min",
            eff,
            GrowConfig.BUZZER_DURATION_DEFAULT,
        )
        val durationAvailable = eff.avail("input_number.brummer_mute_duration_min")
        // A recent local override, passed by derive only inside the echo window, wins over the
        // server value. Without either, the fallback value is still used for the bound checks
        // below.
        val duration = durationOverride ?: meta.value
        val durationValue = duration ?: GrowConfig.BUZZER_DURATION_FALLBACK_VALUE
        val statusText = when {
            !muted -> "ARMED"
            remaining > 0 -> "MUTED · ${GrowFormat.fmtSecs(remaining)}"
            else -> "MUTED"
        }
        return BuzzerView(
            toggle = toggle(eff, "switch.brummer_mute"),
            muted = muted,
            remainingSeconds = remaining,
            timerText = if (muted && remaining > 0) GrowFormat.fmtSecs(remaining) else "",
            stateText = statusText,
            durationEntity = "input_number.brummer_mute_duration_min",
            durationText = if (durationAvailable) GrowFormat.fmtMinutes(durationOverride ?: meta.value) else "—",
            durationAvailable = durationAvailable,
            canShorten = durationValue > meta.min,
            canLengthen = durationValue < meta.max,
        )
    }

    /**
     * Steps the mute duration by direction times the entity's step, snaps it to a multiple of the
     * step and clamps it. For example, 17 with step 5 and direction +1 gives 22; 22/5 = 4.4 rounds
     * to 4, giving 20.
     */
    fun nextMuteDuration(eff: EffectiveState, direction: Int): Double {
        val meta = GrowConfig.numMeta(
            "input_number.brummer_mute_duration_min",
            eff,
            GrowConfig.BUZZER_DURATION_DEFAULT,
        )
        val rawNext = (meta.value ?: GrowConfig.BUZZER_DURATION_FALLBACK_VALUE) + direction * meta.step
        val snapped = GrowFormat.jsRound(rawNext / meta.step) * meta.step
        // The minimum is applied last, so it wins if a configured min exceeds max.
        return snapped.coerceAtMost(meta.max).coerceAtLeast(meta.min)
    }

    fun indicatorViews(eff: EffectiveState, ui: GrowUiState): List<IndicatorView> {
        // A server-supplied list is kept whole, so missing entities show as "no signal". Locally
        // defined indicators are dropped when their entity is absent.
        val configs = if (ui.indicatorsFromServer) ui.indicators
        else ui.indicators.filter { config -> eff.st(config.entity) != null }
        return configs.map { config ->
            val state = eff.st(config.entity)
            val level = when {
                state == null || !state.isAvailable -> RgIndicatorLevel.Unknown
                // Only the state is lowercased, so an alertState configured with capitals never
                // matches.
                state.state.lowercase() == config.alertState -> RgIndicatorLevel.Alert
                else -> RgIndicatorLevel.Ok
            }
            val friendly = state?.attrString("friendly_name")?.takeIf { it.isNotEmpty() }
            IndicatorView(
                entity = config.entity,
                name = config.name.ifEmpty { friendly ?: config.entity },
                icon = config.icon,
                level = level,
                stateText = when (level) {
                    RgIndicatorLevel.Alert -> config.alertText
                    RgIndicatorLevel.Ok -> config.okText
                    RgIndicatorLevel.Unknown -> "no signal"
                },
            )
        }
    }

    /**
     * Sums the available devices that have a numeric reading, clamping negative readings to 0.
     * Returns null only when no device contributed, so a real 0 W total differs from no data.
     */
    fun totalWatts(eff: EffectiveState): Double? {
        var total = 0.0
        var any = false
        for (device in GrowConfig.POWER_DEVICES) {
            if (!eff.avail(device.entity)) continue
            val watts = eff.numS(device.entity)?.let { if (it < 0) 0.0 else it } ?: continue
            total += watts
            any = true
        }
        return if (any) total else null
    }

    /**
     * A zero price is treated like a missing one and replaced by the fallback.
     */
    fun price(eff: EffectiveState): Double =
        if (eff.avail("sensor.strom_effective_price"))
            eff.numS("sensor.strom_effective_price")?.takeIf { it != 0.0 } ?: GrowConfig.PRICE_FALLBACK
        else GrowConfig.PRICE_FALLBACK

    /**
     * Shares of the total are rounded per device, so they need not add up to 100. For example, 60
     * W and 140 W give 30% and 70%. Cost per hour is kW times price: 200 W at 0.30 gives "≈ 0.06
     * €/h".
     */
    fun powerView(eff: EffectiveState, ui: GrowUiState): PowerView {
        val now = totalWatts(eff)
        val nowValue = now ?: 0.0
        val legend = GrowConfig.POWER_DEVICES.map { device ->
            val available = eff.avail(device.entity)
            // Negative or missing readings show as 0 W. A device that is available but reads 0 is
            // dimmed but still shows its numbers, while an unavailable one shows "n/a".
            val watts = (if (available) eff.numS(device.entity) else null)
                ?.takeUnless { it < 0 } ?: 0.0
            val pct = if (nowValue > 0.0 && available) GrowFormat.jsRound(100 * watts / nowValue) else 0L
            PowerLegendView(
                name = device.name,
                color = device.color,
                text = if (available) "${GrowFormat.fixed(watts, 0)}W${if (nowValue > 0.0) " · $pct%" else ""}" else "n/a",
                dim = !available || !(watts > 0),
            )
        }
        return PowerView(
            totalWatts = now,
            totalText = GrowFormat.fixedOrDash(now, 1),
            costText = if (now == null) "" else "≈ ${GrowFormat.fixed(now / 1000 * price(eff), 2)} €/h",
            legend = legend,
            windowCostText = "≈ ${ui.windowCost?.let { GrowFormat.fixed(it, 2) ?: "—" } ?: "—"} € / window",
            graphExpanded = "powerGraph" !in ui.collapsed,
            range = ui.powerRange,
            chart = ui.powerChart,
            loading = ui.powerChart == null && "powerGraph" !in ui.collapsed,
        )
    }

    private fun climateView(ui: GrowUiState): ClimateView {
        val accuracy = ui.accuracy
        return ClimateView(
            range = ui.climateRange,
            title = "Climate · last ${ui.climateRange.titleSpan}",
            data = ui.climateChart,
            loading = ui.climateChart == null,
            accuracy = AccuracyView(
                score = accuracy,
                text = accuracy?.let { "$it%" } ?: "—",
                fraction = ((accuracy ?: 0) / 100.0f).coerceIn(0f, 1f),
            ),
        )
    }

    /**
     * Uses the headline sensor whenever its state exists, even when unavailable, and switches to
     * the estimate only when the headline entity is absent.
     */
    private fun estimatorField(
        eff: EffectiveState,
        headline: String,
        fallback: String,
        digits: Int,
    ): String {
        val entity = if (eff.st(headline) != null) headline else fallback
        return GrowFormat.fixedOrDash(eff.numS(entity, digits), digits)
    }

    fun roomEstimatorView(eff: EffectiveState): RoomEstimatorView {
        val temperatureState = eff.st("sensor.room_temperature")
        val pairs = listOf(
            "sensor.room_temperature" to "sensor.room_temperature_est",
            "sensor.room_humidity" to "sensor.room_humidity_est",
            "sensor.room_vpd" to "sensor.room_vpd_est",
            "sensor.room_dewpoint" to "sensor.room_dewpoint_est",
        )
        // For each quantity, the headline or fallback state is classified. A state read from the
        // fallback entity counts as estimated. For a headline state the source attribute decides,
        // and unavailable states are left out.
        val sources = pairs.mapNotNull { (headline, fallback) ->
            val state = eff.st(headline) ?: eff.st(fallback)
            when {
                state == null || !state.isAvailable -> null
                state.entityId == fallback -> RoomSource.Estimated
                state.attributes.optString("source") == "measured" -> RoomSource.Measured
                state.attributes.optString("source") == "estimated" -> RoomSource.Estimated
                else -> RoomSource.Unknown
            }
        }
        // Several quantities agreeing gives that source. Any disagreement, including some Unknown
        // mixed with known ones, gives Mixed. No usable states at all gives Unknown.
        val source = when {
            sources.isEmpty() || sources.all { it == RoomSource.Unknown } -> RoomSource.Unknown
            sources.all { it == RoomSource.Measured } -> RoomSource.Measured
            sources.all { it == RoomSource.Estimated } -> RoomSource.Estimated
            else -> RoomSource.Mixed
        }
        val offset = temperatureState?.attributes?.opt("offset")?.let(::finiteNumber)
        val health = if (eff.avail("sensor.room_estimator_health")) {
            eff.numS("sensor.room_estimator_health", 2)
        } else null
        // Health is a 0..1 score: 0.5 and above is OK, 0.2 to 0.5 is FAIR, and lower is LOW. For
        // example, 0.35 gives "FAIR · 35%".
        val (tone, healthLabel) = when {
            health == null -> ConfidenceTone.None to "—"
            health >= 0.5 -> ConfidenceTone.Ok to "OK"
            health >= 0.2 -> ConfidenceTone.Fair to "FAIR"
            else -> ConfidenceTone.Low to "LOW"
        }
        val dehumidifierOn = eff.onS("switch.dehumidifier_virtual")
        return RoomEstimatorView(
            tempText = estimatorField(
                eff,
                "sensor.room_temperature",
                "sensor.room_temperature_est",
                1,
            ),
            rhText = estimatorField(
                eff,
                "sensor.room_humidity",
                "sensor.room_humidity_est",
                0,
            ),
            vpdText = estimatorField(eff, "sensor.room_vpd", "sensor.room_vpd_est", 2),
            dewText = estimatorField(eff, "sensor.room_dewpoint", "sensor.room_dewpoint_est", 1),
            confidenceText = if (source == RoomSource.Measured) {
                // The sign is flipped for display: an offset of 0.4 shows as "MEASURED · −0.4 °C"
                // and −0.4 as "+0.4 °C". A zero offset shows no sign.
                offset?.let { measured ->
                    "MEASURED · ${if (measured < 0) "+" else if (measured > 0) "−" else ""}${GrowFormat.fixed(kotlin.math.abs(measured), 1)} °C"
                } ?: "MEASURED"
            } else health?.let { score -> "$healthLabel · ${GrowFormat.jsRound(score * 100)}%" } ?: "—",
            confidenceTone = if (source == RoomSource.Measured) ConfidenceTone.Ok else tone,
            source = source,
            dehumidifierText = if (!eff.avail("switch.dehumidifier_virtual")) "—" else
                if (dehumidifierOn) "ON" else "OFF",
            dehumidifierOn = dehumidifierOn,
        )
    }

    /**
     * Checks run in order, so unavailability or an error prefix wins over any activity text.
     * Unrecognised text falls to Warn.
     */
    fun roomTone(text: String, unavailable: Boolean): RgTone = when {
        unavailable || text.startsWith("Sensor lost") || text.startsWith("Config error") ||
            text.startsWith("Error") -> RgTone.Bad
        text.startsWith("Humidifying") || text.startsWith("Dehumidifying") -> RgTone.Active
        text.startsWith("Within band") -> RgTone.Ok
        text.startsWith("Disabled") -> RgTone.Off
        else -> RgTone.Warn
    }

    /**
     * Sorting by entity id gives the room cards a stable order between derive calls.
     */
    fun roomViews(eff: EffectiveState, nowMs: Long): List<RoomView> =
        eff.entities.values.filter(GrowConfig::isRoomSensor).sortedBy { it.entityId }
            .map { roomView(eff, it, nowMs) }

    private fun roomView(eff: EffectiveState, state: EntityState, nowMs: Long): RoomView {
        val unavailable = !state.isAvailable
        val stateLabel = if (unavailable) "Unavailable" else state.state
        // The first truthy value of name or room_id becomes the title; an empty name falls through
        // to room_id, and then to the entity id.
        val roomId = listOf(state.attr("name"), state.attr("room_id")).firstOrNull(::truthy)?.toString()
            ?: state.entityId
        val humidity = finiteNumber(state.attr("humidity"))
        val temperature = finiteNumber(state.attr("temperature"))
        val humidifier = roomDevice(state, "humidifier", "Humidifier")
        val dehumidifier = roomDevice(state, "dehumidifier", "Dehumidifier")
        val targetEntity = (state.attr("target_entity") as? String)?.takeIf(String::isNotEmpty)
        var hint = ""
        val target = targetEntity?.let { entity ->
            val meta = GrowConfig.numMeta(entity, eff, GrowConfig.ROOM_TARGET_DEFAULT)
            val value = meta.value
            val available = eff.avail(entity) && value != null
            val hysteresis = finiteNumber(state.attr("hysteresis"))
            // The start hints need both a target value and a finite hysteresis. With target 55 and
            // hysteresis 5 they read "humidifier ≤ 50%" and "dehumidifier ≥ 60%", each shown only
            // if that device is configured on the sensor.
            if (value != null && hysteresis != null) {
                val parts = mutableListOf<String>()
                if (truthy(state.attr("humidifier"))) {
                    parts += "humidifier ≤ ${GrowFormat.jsRound(value - hysteresis)}%"
                }
                if (truthy(state.attr("dehumidifier"))) {
                    parts += "dehumidifier ≥ ${GrowFormat.jsRound(value + hysteresis)}%"
                }
                hint = if (parts.isNotEmpty()) "Starts: ${parts.joinToString(" · ")}" else ""
            }
            RoomTargetView(
                entity = entity,
                valueText = value?.let { GrowFormat.jsRound(it).toString() } ?: "—",
                staged = eff.isStaged(entity),
                canDecrement = available && value!! > meta.min,
                canIncrement = available && value!! < meta.max,
            )
        }
        val error = state.attr("error")?.takeIf(::truthy)?.toString().orEmpty()
        val since = GrowFormat.ago(state.attr("since"), nowMs)
        val errorRaised = error.isNotEmpty()
        // A truthy error attribute replaces the footer and marks it as an error. Otherwise the
        // footer is the unavailable notice, or the state plus its "since" age, or empty.
        val status = error.ifEmpty {
            when {
                unavailable -> "Room sensor unavailable in Home Assistant"
                since.isNotEmpty() -> "$stateLabel $since"
                else -> ""
            }
        }
        return RoomView(
            entityId = state.entityId,
            name = roomId,
            statusText = stateLabel,
            tone = roomTone(stateLabel, unavailable),
            humidityText = humidity?.let { GrowFormat.jsRound(it).toString() } ?: "—",
            temperatureText = GrowFormat.fixedOrDash(temperature, 1),
            humidifier = humidifier,
            dehumidifier = dehumidifier,
            target = target,
            bandText = hint,
            footText = status,
            footIsError = errorRaised,
        )
    }

    /**
     * Returns null, and so hides the row, when the sensor's attribute for that device is falsy.
     * Any state other than exactly "on" or "off" shows a dash.
     */
    private fun roomDevice(state: EntityState, key: String, label: String): RoomDeviceView? {
        if (!truthy(state.attr(key))) return null
        val deviceState = state.attr("${key}_state")
        return RoomDeviceView(
            label = label,
            stateText = when (deviceState) {
                "on" -> "ON"
                "off" -> "OFF"
                else -> "—"
            },
            on = deviceState == "on",
        )
    }

    /**
     * Exhaust steppers pass boundsDisable, so their buttons turn off at the entity limits, unlike
     * the VPD steppers.
     */
    fun exhaustView(eff: EffectiveState, fanAutomationOn: Boolean): ExhaustView =
        ExhaustView(
            automation = toggle(
                eff,
                "input_boolean.exhaust_throttle_enabled",
                "Fan Automation",
                "Temperature protection and VPD assistance",
            ),
            steppers = GrowConfig.EXHAUST_STEPPERS.map { stepper(eff, it, true) },
            bloomNowText = GrowFormat.fixedOrDash(
                eff.numS("sensor.bloom_tent_bloom_exhaust_6_aktuelle_leistung", 1), 1,
            ),
            vegNowText = GrowFormat.fixedOrDash(eff.numS("sensor.veg_tent_veg_exhaust_4_aktuelle_leistung", 1), 1),
            autoNoteVisible = fanAutomationOn,
        )

    /**
     * Shows the live fan level unless a local change is pending or the live value differs from the
     * setpoint; in those cases the requested setpoint is shown and labelled.
     */
    fun fanView(eff: EffectiveState, fan: FanConfig, fanAutomationOn: Boolean): FanView {
        val setpoint = GrowConfig.numMeta(fan.setpoint, eff, GrowConfig.FAN_DEFAULT)
        val desired = setpoint.value ?: 0.0
        val liveValue = if (eff.avail(fan.live)) eff.numS(fan.live) else null
        val unavailable = liveValue == null
        val pending = eff.pend(fan.setpoint) != null
        val showRequested = pending || (!unavailable && desired != liveValue)
        val real = if (!showRequested && liveValue != null) liveValue else desired
        // Whole values print without decimals and fractional values with one, so 4.0 shows "4" and
        // 4.5 shows "4.5".
        val valueLabel = if (real == floor(real)) GrowFormat.jsNumber(real) else GrowFormat.fixed(real, 1)
        val livePercent = liveValue?.let(GrowFormat::jsNumber) ?: "—"
        val sub = if (showRequested) {
            "${if (pending) "selected" else "requested"} · live $livePercent"
        } else if (unavailable) {
            "live unavailable"
        } else {
            "/ ${GrowFormat.jsNumber(setpoint.max)} · live"
        }
        // A zero maximum is replaced by 10 so the bar fraction never divides by zero.
        val maxPercent = if (setpoint.max == 0.0) 10.0 else setpoint.max
        val liveAudible = liveValue != null && liveValue > 0
        // Spin period in seconds: shorter as the live speed approaches the maximum.
        val cadence = if (liveValue == null || !liveAudible) {
            null
        } else {
            // The period is 1.6 s at the minimum and 0.4 s at the maximum. For example, min 0, max
            // 10 and live 5 give t = 0.5 and a 1.0 s spin. A zero span is replaced by 1 to avoid
            // dividing by zero.
            val span = setpoint.max - setpoint.min
            val safeSpan = if (span == 0.0) 1.0 else span
            val t = (liveValue - setpoint.min) / safeSpan
            GrowFormat.round(1.6 - t * 1.2, 2).toFloat()
        }
        // Fans flagged lockedByAutomation disable both buttons only while the fan automation
        // switch is on.
        val locked = fan.lockedByAutomation && fanAutomationOn
        val available = eff.avail(fan.setpoint)
        return FanView(
            key = fan.key,
            name = fan.name,
            port = fan.port,
            setpointEntity = fan.setpoint,
            liveEntity = fan.live,
            levelText = valueLabel,
            ofText = sub,
            barFraction = (real / maxPercent).coerceIn(0.0, 1.0).toFloat(),
            spinning = liveAudible,
            spinPeriodSeconds = cadence,
            stale = unavailable,
            locked = locked,
            staged = pending,
            canDecrement = !locked && available && desired > setpoint.min,
            canIncrement = !locked && available && desired < setpoint.max,
        )
    }

    /**
     * Returns the power text and whether it should be flagged as doubtful. A device that is off
     * returns "0" without a flag.
     */
    fun powerLabel(
        eff: EffectiveState,
        powerId: String,
        on: Boolean,
        nowMs: Long,
    ): Pair<String, Boolean> {
        if (!on) return "0" to false
        val available = eff.avail(powerId)
        val value = if (available) eff.numS(powerId, 1) else null
        val state = eff.st(powerId)
        // lastUpdated is in seconds, so it is scaled to milliseconds. A missing state or a zero
        // timestamp counts as infinitely old, so a 0 reading from it is flagged.
        val staleMillis = if (state != null && state.lastUpdated > 0) {
            nowMs - state.lastUpdated * 1000
        } else Double.POSITIVE_INFINITY
        // A zero reading that has not changed for over a minute is not trusted.
        val suspicious = !available || value == null || (value <= 0 && staleMillis > GrowConfig.POWER_STALE_MS)
        return if (suspicious) "0" to true else GrowFormat.jsNumber(value!!) to false
    }

    fun deviceView(
        eff: EffectiveState,
        device: DeviceConfig,
        nowMs: Long,
        historyExpanded: Boolean,
    ): DeviceView {
        // Devices that set staleHonesty use the flagged label; the others show their reading only
        // while on. Devices without a power sensor show a dash.
        val on = eff.onS(device.entity)
        val label = device.power?.let { power ->
            if (device.staleHonesty) powerLabel(eff, power, on, nowMs)
            else {
                val value = eff.numS(power, 1)
                (if (on && value != null) GrowFormat.jsNumber(value) else "0") to false
            }
        } ?: ("—" to false)
        return DeviceView(
            key = device.key,
            name = device.name,
            sub = device.sub,
            entity = device.entity,
            powerEntity = device.power,
            icon = device.icon,
            on = on,
            staged = eff.isStaged(device.entity),
            unavailable = !eff.avail(device.power ?: device.entity),
            powerValue = label.first,
            hasPowerSensor = device.power != null,
            powerStale = label.second,
            historyExpanded = historyExpanded,
        )
    }

    fun supplementalView(
        eff: EffectiveState,
        light: SupplementalLightConfig,
        nowMs: Long,
        collapsed: Boolean,
    ): SupplementalLightView {
        val on = eff.onS(light.light)
        // Both branches append " W". The second never flags stale power and shows 0 W while the
        // light is off.
        val (power, idleWarn) = if (light.staleHonesty) {
            val labeled = powerLabel(eff, light.power, on, nowMs)
            "${labeled.first} W" to labeled.second
        } else {
            val value = eff.numS(light.power, 1)
            (if (on) "${if (value == null) "0" else GrowFormat.jsNumber(value)} W" else "0 W") to false
        }
        return SupplementalLightView(
            key = light.key,
            title = light.title,
            sub = light.timersSub,
            icon = light.icon,
            collapsed = collapsed,
            enable = toggle(eff, light.enable, light.enableLabel, light.enable),
            light = SupplementalLightRowView(
                toggle = toggle(eff, light.light),
                name = "${light.lightName} ${if (on) "ON" else "OFF"}",
                powerText = power,
                powerStale = idleWarn,
                windowsText = light.windowsText,
            ),
            timers = light.windows.flatMap { window ->
                listOf(
                    timeField(eff, window.on, "${window.label} on"),
                    timeField(eff, window.off, "${window.label} off"),
                )
            },
        )
    }

    fun batteryView(eff: EffectiveState): BatteryView {
        // Thresholds are inclusive: 10% or below is Critical, 11–25% is Low, and 26% or more is
        // Nominal.
        val percent = eff.numS("sensor.riti_fingerbot_battery", 0)?.let { GrowFormat.jsRound(it).toInt() }
        val tier = when {
            percent == null -> BatteryTier.Unavailable
            percent <= 10 -> BatteryTier.Critical
            percent <= 25 -> BatteryTier.Low
            else -> BatteryTier.Nominal
        }
        return BatteryView(
            name = "Fingerbot Plus 101B41",
            percent = percent,
            percentText = percent?.let { "$it%" } ?: "—",
            statusText = when (tier) {
                BatteryTier.Critical -> "battery · critical"
                BatteryTier.Low -> "battery · low — replace soon"
                BatteryTier.Nominal -> "battery · nominal"
                BatteryTier.Unavailable -> "battery · unavailable"
            },
            tier = tier,
            fill = ((percent ?: 0) / 100f).coerceIn(0f, 1f),
        )
    }

    /**
     * Without a friendly_name, the label comes from the id, with the prefix stripped and
     * underscores turned into spaces; for example, "camera.riti_cam_bloom_tent" becomes "bloom
     * tent".
     */
    fun cameraViews(entities: Map<String, EntityState>): List<CameraView> =
        entities.keys.filter(GrowConfig.CAMERA_REGEX::matches).sorted().map { id ->
            val state = entities.getValue(id)
            val label = state.attrString("friendly_name")?.takeIf { it.isNotEmpty() }
                ?: id.removePrefix("camera.riti_cam_").replace('_', ' ')
            CameraView(id, label, state.isAvailable)
        }

    fun derive(
        entities: Map<String, EntityState>,
        pending: Map<String, PendingChange>,
        applying: Boolean,
        nowMs: Long,
        ui: GrowUiState = GrowUiState(),
    ): GrowState {
        // Every builder below reads through this one EffectiveState, so all sections see the same
        // overlay of pending changes on top of the server states.
        val eff = EffectiveState(entities, pending)
        val tentViews = GrowConfig.TENTS.associate { it.id to tentView(eff, it) }
        val fanAutomationOn = eff.onS("input_boolean.exhaust_throttle_enabled")
        val rooms = roomViews(eff, nowMs)
        val cameras = cameraViews(entities)
        val sections = sections(entities)
        // Fans, devices and supplemental lights appear only if at least one of their entities
        // exists in the raw map.
        val fans = GrowConfig.FANS.filter {
            it.setpoint in entities || it.live in entities
        }.map { fanView(eff, it, fanAutomationOn) }
        val devices = GrowConfig.DEVICES.filter { it.entity in entities }.map {
            deviceView(eff, it, nowMs, it.entity in ui.switchHistories)
        }
        val supplementalConfigs = GrowConfig.SUPPLEMENTAL_LIGHTS.filter {
            it.enable in entities || it.light in entities
        }
        val supplemental = supplementalConfigs.map { supplementalView(eff, it, nowMs, it.key in ui.collapsed) }
        return GrowState(
            hasData = entities.isNotEmpty(),
            sections = sections,
            bar = PendingStore.barView(pending, applying),
            stage = ui.stage,
            stageTabs = GrowConfig.TENTS.map { tent ->
                StageTabView(
                    id = tent.id,
                    label = tent.id.label,
                    badge = tentViews.getValue(tent.id).badge,
                )
            },
            tents = tentViews,
            vpdAutomation = toggle(eff, "input_boolean.vpd_control_auto"),
            buzzer = buzzerView(eff, nowMs, ui.muteDurationOverride.takeIf {
                // The override is used only within the echo window after it was set: set at 10_000
                // with now 12_500 gives 2500, which is used, while at 13_000 it has expired. A
                // negative difference, from a clock going back, also drops it.
                nowMs - ui.muteDurationOverrideAt in 0 until MUTE_DURATION_ECHO_MS
            }),
            indicators = indicatorViews(eff, ui),
            power = powerView(eff, ui),
            climate = climateView(ui),
            rooms = rooms,
            roomEstimator = roomEstimatorView(eff),
            exhaust = exhaustView(eff, fanAutomationOn),
            fans = fans,
            devices = devices,
            switchHistories = ui.switchHistories,
            battery = batteryView(eff),
            cameras = cameras,
            supplementalLights = supplemental,
            controllerHealth = controllerHealth(eff, nowMs),
            counts = SectionCounts(
                fans = GrowFormat.plural(fans.size, "fan"),
                exhaustControls = GrowFormat.plural(GrowConfig.EXHAUST_STEPPERS.size + 1, "control"),
                switches = GrowFormat.plural(devices.size, "switch"),
                rooms = "${rooms.size} ${if (rooms.size == 1) "room" else "rooms"}",
                cameras = "${cameras.size} ${if (cameras.size == 1) "camera" else "cameras"}",
                supplementalLights = supplementalConfigs.joinToString(" · ") { it.shortName },
            ),
            collapsed = ui.collapsed,
            message = ui.message,
        )
    }
}
