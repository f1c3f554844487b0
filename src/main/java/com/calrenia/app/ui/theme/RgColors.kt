package com.calrenia.app.ui.theme

import androidx.compose.ui.graphics.Color

// =====================================================================
// RgColors — CalreNia design tokens.
// Single source of truth for all UI colours and tiny color helpers.
// =====================================================================
object RgColors {

    // ---------- core surfaces ----------
    val bg = Color(0xFF0A0606)
    val bg1 = Color(0xFF100B0A)
    val surface = Color(0xFF13100F)
    val surface2 = Color(0xFF1A1514)
    val elev = Color(0xFF221B19)

    // ---------- hairlines (alpha over warm base) ----------
    // Warm base at controlled alpha, never pure white.
    val hairlineBase = Color(0xFFFFDCD2)
    /**
     * These derived alphas read hairlineBase at initialisation, so it must stay declared above
     * them. Object properties initialise in source order.
     */
    val hairline = hairlineBase.copy(alpha = 0.06f)
    val hairlineStrong = hairlineBase.copy(alpha = 0.10f)
    val readoutFill = hairlineBase.copy(alpha = 0.018f)     // hairline readout rows
    val heroReadoutFill = hairlineBase.copy(alpha = 0.025f) // hero T/RH readout
    val accuracyTrack = hairlineBase.copy(alpha = 0.07f)    // accuracy gauge track
    val chartGrid = hairlineBase.copy(alpha = 0.05f)        // telemetry chart grid
    val cardInsetHighlight = hairlineBase.copy(alpha = 0.04f)

    // ---------- ink (warm, not pure white) ----------
    val ink = Color(0xFFF2E9E5)
    val ink2 = Color(0xFFBFB2AC)
    val ink3 = Color(0xFF837771)
    val ink4 = Color(0xFF564B47)

    // ---------- red ----------
    val crimson = Color(0xFFB53A3A)
    val crimson2 = Color(0xFFD75555)
    /**
     * Derived from crimson, so crimson must stay declared above this line.
     */
    val crimsonDim = crimson.copy(alpha = 0.18f)

    // ---------- per-stage tints ----------
    val veg = Color(0xFF51C672)        // vegetative green
    val vegDim = veg.copy(alpha = 0.14f)
    val vegGlow = veg.copy(alpha = 0.35f)
    val bloom = Color(0xFFED46A5)      // bloom tint
    val bloomDim = bloom.copy(alpha = 0.14f)
    val bloomGlow = bloom.copy(alpha = 0.35f)

    // cyan accent
    val cyan = Color(0xFF28D6DF)
    val cyanDim = cyan.copy(alpha = 0.16f)
    val cyanGlow = cyan.copy(alpha = 0.40f)

    // amber — warning + staging ring
    val amber = Color(0xFFF7AC4D)
    val amberDim = amber.copy(alpha = 0.16f)
    val amberGlow = amber.copy(alpha = 0.45f)

    // danger
    val danger = Color(0xFFF14D4C)
    val dangerDim = danger.copy(alpha = 0.16f)
    /**
     * Same value as amberGlow, kept as a separate token for the staging ring.
     */
    val stagedRing = amber.copy(alpha = 0.45f)
    // OK state dot colour
    val indicatorOk = Color(0xFF6FCF97)

    // ---------- accessory indicator alert (crimson-tinted) ----------
    val indicatorAlertText = Color(0xFFFFD9D9)
    val indicatorAlertIcon = Color(0xFFFF8F8F)
    val indicatorAlertBg = crimson2.copy(alpha = 0.16f)
    val indicatorAlertBorder = crimson2.copy(alpha = 0.70f)
    val indicatorAlertPulse = crimson2.copy(alpha = 0.22f)

    // Climate status border
    val climateStatusBorder = Color(0xFF66584C)

    // ---------- telemetry chart tokens ----------
    val chartTargetLine = Color(0xFFE8DED3)
    val chartTemp = Color(0xFF17D0D8)
    /**
     * Aliases veg, so humidity charts share the vegetative green.
     */
    val chartRh = veg

    /**
     * Accuracy score color: green 90–100, amber 75–89, orange 55–74, red below 55, ink3 when unknown.
     */
    fun accuracyColor(score: Int?): Color {
        // A null score gets muted ink3 rather than any severity colour.
        if (score == null) return ink3
        return when {
            // Bounds are inclusive lower limits: 90 and above, including values over 100, is
            // green. 89 falls to amber and 54 to danger. Negatives are danger.
            score >= 90 -> veg
            score >= 75 -> amber
            // accuracyOrange is declared below, but it is read at call time, after the object has
            // initialised, so the order is harmless here.
            score >= 55 -> accuracyOrange
            else -> danger
        }
    }

    // Accuracy gauge tokens
    val accuracyOrange = Color(0xFFFA7C20)

    // Accessory swatches
    val swatchInfrared = Color(0xFFFF5252)
    val swatchSideLights = Color(0xFFFFD166)

    // Mute badge / button accents
    val muteBadgeBorder = Color(0xFFFFCE6B).copy(alpha = 0.28f)
    val muteBadgeBg = Color(0xFF2F1C0A).copy(alpha = 0.94f)
    val muteButtonBorder = Color(0xFFFFCE6B).copy(alpha = 0.26f)

    // Auto button border
    val autoButtonBorder = Color(0xFF4DD8E6).copy(alpha = 0.3f)

    // Generic camera-placeholder stripe
    val cameraStripeA = Color(0xFF1A1614)
    val cameraStripeB = Color(0xFF15110F)
    val cameraScrim = Color(0xFF050303).copy(alpha = 0.94f)

    // Top bar / apply bar fades
    val topBarTop = bg.copy(alpha = 0.96f)
    val topBarBottom = bg.copy(alpha = 0.78f)
    val applyBarTop = Color(0xFF160F0E).copy(alpha = 0.98f)
    val applyBarBottom = Color(0xFF100B0A).copy(alpha = 0.95f)

    // Page ambient glow & strip fades
    val pageGlow = crimson.copy(alpha = 0.10f)
    val stripFade = bg.copy(alpha = 0.92f)

    // ---------- battery level colour ----------
    fun batteryColor(percent: Int?): Color {
        // Unknown battery shows the faintest ink, not a warning colour.
        if (percent == null) return ink4
        return when {
            // Inclusive: 10 is danger, 11–25 is amber, 26 and above is veg. Negative values also
            // fall to danger.
            percent <= 10 -> danger
            percent <= 25 -> amber
            else -> veg
        }
    }

    // Per-accessory power colors
    val powerVegLight = chartRh
    val powerBloomLight = bloom
    val powerDehumidifier = cyan
    val powerHumidifier = Color(0xFF3FAFF3)
    val powerInfrared = Color(0xFFDD503F)
    val powerDeepRed = crimson2
    val powerSideLights = Color(0xFFCFB656)

    /**
     * Any non-bloom stage, false, uses the vegetative tint.
     */
    fun stageTint(isBloom: Boolean): Color = if (isBloom) bloom else veg

    fun stageTintDim(isBloom: Boolean): Color = if (isBloom) bloomDim else vegDim

    fun stageTintGlow(isBloom: Boolean): Color = if (isBloom) bloomGlow else vegGlow

    // Opaque precomputed tints
    val crimsonDimOnSurface = Color(0xFF2A1B19)
    val hairlineOnSurface = Color(0xFF1E1817)
    val divider = Color(0xFF2A2321)

    val warningSurface = Color(0xFF2B2110)

    val cyanDimOnSurface = Color(0xFF163030)
    val amberDimOnSurface = Color(0xFF382919)
    val dangerDimOnSurface = Color(0xFF371A19)
    val surfaceBright = Color(0xFF2E2624)
    val onAccent = Color.White
}
