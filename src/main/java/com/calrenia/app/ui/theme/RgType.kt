package com.calrenia.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.calrenia.app.R

/**
 * CalreNia type scale.
 *
 *  - [ui]   – general UI text. Inter (bundled variable font) across
 *             weights 400 / 500 / 600.
 *  - [mono] – values, labels, times and units. JetBrains Mono
 *             (bundled variable font) across weights 400 / 500.
 *
 * Every token shares one [LineHeightStyle] with centred alignment and no trim.
 */
object RgType {

    /** UI sans – Inter variable, bundled. */
    val ui = FontFamily(
        Font(R.font.inter_variable, FontWeight.Normal),
        Font(R.font.inter_variable, FontWeight.Medium),
        Font(R.font.inter_variable, FontWeight.SemiBold),
    )

    /** Mono – JetBrains Mono variable, bundled. */
    val mono = FontFamily(
        Font(R.font.jetbrains_mono_variable, FontWeight.Normal),
        Font(R.font.jetbrains_mono_variable, FontWeight.Medium),
    )

    // Shared line-height style applied to every token.
    private val trim = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    )

    /**
     * Size is whole sp, and line height is size times the multiplier, so mono(56, …, 1.05f) gives
     * a 58.8 sp line. Tracking is in em and scales with size.
     */
    private fun mono(
        size: Int,
        weight: FontWeight = FontWeight.Normal,
        tracking: Float = 0f,
        lineHeight: Float = 1.25f,
    ) = TextStyle(
        fontFamily = mono,
        fontSize = size.sp,
        fontWeight = weight,
        letterSpacing = tracking.em,
        lineHeight = (size * lineHeight).sp,
        lineHeightStyle = trim,
    )

    /**
     * Size is a Float so half steps like 14.5 sp work. The default 1.3 multiplier gives 14.5 × 1.3
     * = 18.85 sp.
     */
    private fun ui(
        size: Float,
        weight: FontWeight,
        tracking: Float = 0f,
        lineHeight: Float = 1.3f,
    ) = TextStyle(
        fontFamily = ui,
        fontSize = size.sp,
        fontWeight = weight,
        letterSpacing = tracking.em,
        lineHeight = (size * lineHeight).sp,
        lineHeightStyle = trim,
    )

    // ── Mono tokens (numbers & telemetry) ──────────────────────────────────────

    val monoValue56 = mono(56, FontWeight.Medium, -0.03f, 1.05f)
    /**
     * -0.03 em at 36 sp tightens each glyph gap by 1.08 sp. The 1.1 line height gives 39.6 sp.
     */
    val monoValue36 = mono(36, FontWeight.Medium, -0.03f, 1.1f)
    val monoValue24 = mono(24, FontWeight.Medium, -0.01f, 1.15f)
    val monoValue22 = mono(22, FontWeight.Medium)
    val monoValue20 = mono(20, FontWeight.Medium)
    val monoValue18 = mono(18, FontWeight.Medium, -0.01f)
    val monoValue18Strong = mono(18, FontWeight.SemiBold)
    val monoValue16 = mono(16, FontWeight.Medium)
    val monoValue14 = mono(14)
    val monoValue13 = mono(13, FontWeight.Medium)

    // ── Mono labels ────────────────────────────────────────────────────────────

    val monoStatus = mono(12, tracking = 0.04f).copy(color = RgColors.ink2)
    /**
     * The colour is fixed on the token, so any text using it renders ink2 unless the caller sets a
     * colour.
     */
    val monoPower = mono(12).copy(color = RgColors.ink2)
    val monoChipStrong = mono(11, FontWeight.SemiBold, 0.08f)
    val monoNote = mono(11, tracking = 0.05f).copy(color = RgColors.ink3)
    val monoLegend = mono(10).copy(color = RgColors.ink2)
    val monoRange = mono(10, tracking = 0.1f)
    val monoPill = mono(10, tracking = 0.08f)
    /**
     * Same metrics as monoChip. Only the ink3 colour differs, and callers that need another colour
     * should use monoChip.
     */
    val monoLabel = mono(9, tracking = 0.18f).copy(color = RgColors.ink3)
    val monoChip = mono(9, tracking = 0.18f)
    val monoSmall = mono(10, tracking = 0.05f).copy(color = RgColors.ink3)
    val monoCaption = mono(9, tracking = 0.2f).copy(color = RgColors.ink3)
    val monoAxis = mono(9, tracking = 0.12f).copy(color = RgColors.ink4)
    val monoHeadLabel = mono(10, tracking = 0.2f).copy(color = RgColors.ink3)
    val monoBadge = mono(9, FontWeight.Medium).copy(color = RgColors.amber)
    val monoCount = mono(9, tracking = 0.15f).copy(color = RgColors.ink4)
    /** Small live/status hint beside a header; the caller sets the colour. */
    val monoHint = mono(9, FontWeight.Medium, 0.12f)
    /** 10.5 sp mono with a fixed 14 sp line height and no explicit weight. */
    val monoSub = TextStyle(
        color = RgColors.ink3,
        fontSize = 10.5.sp,
        fontFamily = mono,
        letterSpacing = 0.04.em,
        lineHeight = 14.sp,
        lineHeightStyle = trim,
    )

    // ── Sans UI tokens ─────────────────────────────────────────────────────────

    val uiAppTitle = ui(16f, FontWeight.SemiBold, 0.01f)
    val uiTitle = ui(14f, FontWeight.SemiBold, 0.02f)
    val uiRowName = ui(14.5f, FontWeight.Medium)
    val uiRoomName = ui(14f, FontWeight.Medium)
    val uiTileName = ui(13.5f, FontWeight.Medium)
    val uiSmallName = ui(13f, FontWeight.Medium)
    val uiButton = ui(13f, FontWeight.SemiBold)
    val uiTab = ui(13f, FontWeight.Medium, 0.02f)
    val uiChipName = ui(11f, FontWeight.Medium, 0.04f)
    /** Secondary actions and meta text, such as a "Discard" button or a status pill. */
    val uiMeta = ui(12f, FontWeight.Medium, 0.02f)
    val uiPowerLabel = ui(12f, FontWeight.SemiBold, 0.06f).copy(color = RgColors.ink2)
    /** 30 / 1.1 with tabular numerals (`tnum`). */
    val uiPowerValue = ui(30f, FontWeight.SemiBold, 0f, 1.1f)
        .copy(fontFeatureSettings = "tnum")
    val uiPowerUnit = ui(15f, FontWeight.Medium).copy(color = RgColors.ink3)
    val uiClimateStrong = ui(12f, FontWeight.Medium, 0f, 1.5f)
    /**
     * The 11 × 1.45 = 15.95 sp line height gives the detail text more air than the 1.3 default.
     */
    val uiClimateDetail = ui(11f, FontWeight.Normal, 0f, 1.45f)
        .copy(color = RgColors.ink.copy(alpha = 0.80f))
    /**
     * 0.25 em at 11 sp spreads the letters by 2.75 sp, the widest tracking among the sans tokens.
     */
    val uiSectionHeader = ui(11f, FontWeight.SemiBold, 0.25f).copy(color = RgColors.ink3)
}
