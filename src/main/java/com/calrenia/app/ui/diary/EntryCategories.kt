/*
 * Resolves diary entry type and subtype strings into display categories, each an EntryCategory
 * with a key, label, icon and tint. of() normalises both inputs and drops the shared subtype
 * values. It then picks a fixed category per type, and refines care, lifecycle and milestone by
 * subtype. Unrecognised values yield a copy of a base category whose key and label come from the
 * input. typeLabel and filterLabel build on of(), and the list properties supply (value, label)
 * option lists.
 */
package com.calrenia.app.ui.diary

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.EventNote
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Grass
import androidx.compose.material.icons.outlined.Healing
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LocalFlorist
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material.icons.outlined.Yard
import androidx.compose.ui.graphics.Color
import com.calrenia.app.ui.theme.RgColors
import java.util.Locale

internal object EntryCategories {
    /**
     * Fixed per-category tints; every lifecycle and milestone marker shares LifecycleColor, so
     * those differ only by icon, key and label.
     */
    private val WaterColor = Color(0xFF93C9F0)
    private val FeedColor = Color(0xFFE8C183)
    private val CareColor = Color(0xFF8ED5C5)
    private val LifecycleColor = Color(0xFFAED5A0)
    private val ObservationColor = Color(0xFFB8C9F2)
    private val ProblemColor = Color(0xFFFFAAA2)
    private val TrainingColor = Color(0xFFCEB7EC)
    private val TreatmentColor = Color(0xFF9CDBD8)
    private val MediaColor = Color(0xFFE5B4DA)
    private val NoteColor = Color(0xFFDCC7A5)
    private val MoveColor = Color(0xFFA1CFDF)
    private val ConfigColor = Color(0xFFB8C4D1)
    private val SystemColor = Color(0xFFC1BBB7)
    private val AiColor = Color(0xFFF6B99A)
    private val UnknownColor = RgColors.ink2

    val water = EntryCategory("water", "Watering", Icons.Outlined.WaterDrop, WaterColor)
    val feed = EntryCategory("feed", "Feeding", Icons.Outlined.Science, FeedColor)
    val care = EntryCategory("care", "Care", Icons.Outlined.VolunteerActivism, CareColor)
    val observation = EntryCategory("observation", "Observation", Icons.Outlined.Visibility, ObservationColor)
    val note = EntryCategory("note", "Note", Icons.AutoMirrored.Outlined.Notes, NoteColor)
    val problem = EntryCategory("problem", "Problem", Icons.Outlined.ReportProblem, ProblemColor)
    val training = EntryCategory("training", "Training", Icons.Outlined.ContentCut, TrainingColor)
    val treatment = EntryCategory("treatment", "Treatment", Icons.Outlined.Healing, TreatmentColor)
    val lifecycle = EntryCategory("lifecycle", "Lifecycle", Icons.Outlined.Spa, LifecycleColor)
    val milestone = EntryCategory("milestone", "Milestone", Icons.Outlined.Flag, LifecycleColor)
    val sowing = EntryCategory("lifecycle-sowing", "Sowing", Icons.Outlined.Grass, LifecycleColor)
    val germination = EntryCategory("lifecycle-germination", "Germination", Icons.Outlined.Eco, LifecycleColor)
    val transplant = EntryCategory("lifecycle-transplant", "Transplant", Icons.Outlined.Yard, LifecycleColor)
    val vegetation = EntryCategory("lifecycle-vegetation", "Vegetation begins", Icons.Outlined.Spa, LifecycleColor)
    val bloom = EntryCategory("lifecycle-bloom", "Bloom begins", Icons.Outlined.LocalFlorist, LifecycleColor)
    val harvest = EntryCategory("lifecycle-harvest", "Harvest", Icons.Outlined.Flag, LifecycleColor)
    val ended = EntryCategory("lifecycle-ended", "Grow ended", Icons.Outlined.Flag, LifecycleColor)
    val photo = EntryCategory("photo", "Photo", Icons.Outlined.PhotoCamera, MediaColor)
    val move = EntryCategory("move", "Move", Icons.Outlined.LocationOn, MoveColor)
    val ai = EntryCategory("ai", "Assistant", Icons.Outlined.AutoAwesome, AiColor)
    val config = EntryCategory("config", "Configuration", Icons.Outlined.Tune, ConfigColor)
    val system = EntryCategory("system", "System", Icons.Outlined.Info, SystemColor)
    /**
     * The empty key marks the fallback; of() returns it for an empty type and copies it, keeping
     * icon and tint, for any unrecognised type.
     */
    val unknown = EntryCategory("", "Entry", Icons.AutoMirrored.Outlined.EventNote, UnknownColor)

    /** Entry types that can be created, in display order. */
    val creatableTypes = listOf(
        "observation", "care", "note", "problem", "training", "treatment", "lifecycle", "media",
    )

    /** Type filter options: "All" followed by the creatable types and moves. */
    val filterOptions: List<Pair<String, String>> =
        listOf("" to "All") + (creatableTypes + "move").map { it to filterLabel(it) }
    /**
     * Values line up with of(): "vegetative" resolves to vegetation, "flowering" to bloom, and ""
     * keeps the plain lifecycle category.
     */
    val lifecycleSubtypes: List<Pair<String, String>> = listOf(
        "" to "General update",
        "sowing" to "Sowing",
        "germination" to "Germination",
        "vegetative" to "Vegetation begins",
        "transplant" to "Transplant",
        "flowering" to "Bloom begins",
        "harvest" to "Harvest",
        "ended" to "Grow ended",
    )
    /**
     * Every non-empty value normalises into webSubtypes, so of() ignores it and only subtypeLabel
     * turns it into a label.
     */
    val subtypes: List<Pair<String, String>> = listOf(
        "" to "None", "Routine" to "Routine", "Issue" to "Issue", "Milestone" to "Milestone", "Review" to "Review",
    )

    /** Subtype values shared by the entry types. */
    private val webSubtypes = setOf("routine", "issue", "milestone", "review")

    /**
     * These sets and webSubtypes are initialised after filterOptions. Its filterLabel calls work
     * only because every listed type hits an explicit filterLabel branch and never reaches of(),
     * where these sets would still be null. Both sets are consulted only for the care type.
     */
    private val watering = setOf("water", "watering", "irrigation", "mist", "misting")
    private val feeding = setOf(
        "feed", "feeding", "nutrients", "fertilize", "fertilizing", "fertilising",
        "fertilizer", "foliar_feed",
    )

    /**
     * Used for every comparison and for generated keys; labels are built from the original text
     * instead.
     */
    private fun String.normalized() = trim().lowercase(Locale.ROOT)
    /**
     * Turns underscores and hyphens into spaces and uppercases only the first character, so
     * "foliar_feed" becomes "Foliar feed" and "veg_start" becomes "Veg start".
     */
    private fun String.readable(): String =
        trim().replace('_', ' ').replace('-', ' ').replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString()
        }

    /**
     * Returns a label only for the shared subtype values; any other subtype
     * yields null.
     */
    fun subtypeLabel(subtype: String): String? =
        subtype.normalized().takeIf { it in webSubtypes }?.readable()

    /**
     * Example: ("Care", "Misting") normalises to "care" and "misting", which is not a shared
     * subtype and is in watering, so the result is the water category.
     */
    fun of(type: String, subtype: String = ""): EntryCategory {
        val t = type.normalized()
        val raw = subtype.normalized()
        // Shared subtypes are erased, so ("care", "Routine") returns plain care rather than a
        // "care-routine" copy.
        val supported = if (raw in webSubtypes) "" else raw
        return when (t) {
            "water" -> water
            "feed" -> feed
            "move" -> move
            "ai" -> ai
            "system" -> system
            "config" -> config
            "photo", "media" -> photo
            "problem" -> problem
            "training" -> training
            "observation" -> observation
            "note" -> note
            "treatment" -> treatment
            "care" -> when {
                supported in watering -> water
                supported in feeding -> feed
                // Any other value becomes an ad hoc category: ("care", "top_dress") gives key
                // "care-top_dress" and label "Top dress". The key uses the normalised value; the
                // label uses the original text.
                supported.isEmpty() -> care
                else -> care.copy(key = "care-$supported", label = subtype.readable())
            }
            // Known lifecycle subtypes map to a specific marker; any other
            // value keeps the base category with its own key and label.
            "milestone", "lifecycle" -> {
                // The base only matters for an empty or unrecognised subtype, because both types
                // share the specific markers below.
                val base = if (t == "milestone") milestone else lifecycle
                // Several aliases map to each marker, so ("milestone", "harvested") returns the
                // same harvest category as ("lifecycle", "harvest").
                when (supported) {
                    "" -> base
                    "sowing", "seed", "sown" -> sowing
                    "germination", "germinated", "seedling" -> germination
                    "vegetation", "vegetative", "veg", "veg_start" -> vegetation
                    "transplant", "transplanted", "repotted", "repot" -> transplant
                    "bloom", "bloom_start", "flower", "flowering", "flower_start", "flip" -> bloom
                    "harvest", "harvested" -> harvest
                    "ended", "finished", "completed", "end" -> ended
                    else -> base.copy(key = "${base.key}-$supported", label = subtype.readable())
                }
            }
            "" -> unknown
            else -> unknown.copy(key = t, label = type.readable())
        }
    }

    /**
     * Calls of() with no subtype, so each type resolves to its base category label: "media" gives
     * "Photo" and "water" gives "Watering". The three explicit branches return the same labels
     * their base categories carry.
     */
    fun typeLabel(type: String): String {
        val normalized = type.normalized()
        return when (normalized) {
            "milestone" -> "Milestone"
            "lifecycle" -> "Lifecycle"
            "care" -> "Care"
            else -> of(type).label
        }
    }

    /** Plural labels for the type filter. */
    fun filterLabel(type: String): String = when (type.normalized()) {
        "observation" -> "Observations"
        "care" -> "Care"
        "training" -> "Training"
        "note" -> "Notes"
        "problem" -> "Problems"
        "treatment" -> "Treatments"
        "media" -> "Photo entries"
        "lifecycle" -> "Lifecycle"
        "move" -> "Moves"
        else -> typeLabel(type)
    }
}
