/*
 * Checks EntryCategories.of, which picks a category from a type and an optional subtype and
 * ignores case and surrounding spaces. Stage words under lifecycle or milestone give stage
 * markers. Unmatched values get a key and label built from their own text.
 */
package com.calrenia.app.ui.diary

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EntryCategoriesTest {
    @Test fun careSubtypesNamingWaterOrFeedChooseThoseCategories() {
        assertEquals(EntryCategories.water, EntryCategories.of("care", " Misting "))
        assertEquals(EntryCategories.feed, EntryCategories.of("Care", "foliar_feed"))
        assertEquals(EntryCategories.care, EntryCategories.of("care", "Routine"))
        val other = EntryCategories.of("care", "Top_Dress")
        // An unmatched care subtype becomes care- plus the lowercased subtype, with the underscore
        // turned into a space in the label.
        assertEquals("care-top_dress" to "Top Dress", other.key to other.label)
    }

    @Test fun lifecycleAndMilestoneShareTheStageMarkers() {
        assertEquals(EntryCategories.bloom, EntryCategories.of("milestone", "flip"))
        assertEquals(EntryCategories.bloom, EntryCategories.of("lifecycle", "flowering"))
        // Milestone is not a stage, so it falls back to plain lifecycle, while topping gets its
        // own lifecycle- key.
        assertEquals(EntryCategories.lifecycle, EntryCategories.of("lifecycle", "Milestone"))
        assertEquals("lifecycle-topping", EntryCategories.of("lifecycle", "topping").key)
        // Every subtype the editor offers is a stage marker of its own label.
        EntryCategories.lifecycleSubtypes.filter { it.first.isNotEmpty() }.forEach { (value, label) ->
            assertEquals(label, EntryCategories.of("lifecycle", value).label)
        }
    }

    @Test fun unknownTypesKeepTheirNameAndLabelsFollowTheType() {
        val unknown = EntryCategories.of("grow_log")
        // An unknown type keeps its name as key, and its label reads as a sentence with a space
        // for the underscore.
        assertEquals("grow_log" to "Grow log", unknown.key to unknown.label)
        assertEquals(EntryCategories.unknown, EntryCategories.of(" "))
        assertEquals("Photo", EntryCategories.typeLabel("media"))
        assertEquals("Routine", EntryCategories.subtypeLabel("ROUTINE"))
        assertNull(EntryCategories.subtypeLabel("flip"))
        assertEquals("" to "All", EntryCategories.filterOptions.first())
        assertEquals("move" to "Moves", EntryCategories.filterOptions.last())
    }
}
