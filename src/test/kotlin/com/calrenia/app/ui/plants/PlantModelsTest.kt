/*
 * Plain JUnit tests, without Robolectric, of three pure functions: buildSpaceTree, currentPhases
 * and moveTimestamp. Small builders make subjects whose name is the upper-cased id, group
 * Placement rows by subject, and reduce a tree to (id, depth) pairs. Comparing only those pairs
 * keeps the tests independent of other node fields.
 */
package com.calrenia.app.ui.plants

import com.calrenia.app.data.DiaryCalendarEvent
import com.calrenia.app.data.GrowthPhase
import com.calrenia.app.data.Placement
import com.calrenia.app.data.Subject
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the Plants tab rests on: the spaces tree, the current phases and the move time. */
class PlantModelsTest {
    /**
     * Archived subjects get an archivedTs of 1; live ones get null.
     */
    private fun subject(id: String, kind: String, archived: Boolean = false) =
        Subject(id, kind, id.uppercase(), archivedTs = if (archived) 1L else null)

    /**
     * Each triple is subject, relation, target; the fourth Placement field is always 0.
     */
    private fun placed(vararg rows: Triple<String, String, String>) =
        rows.map { (subject, relation, target) -> Placement(subject, relation, target, 0) }.groupBy { it.subjectId }

    private fun SpaceTree.shape() = nodes.map { it.subject.id to it.depth } to unplaced.map { it.subject.id to it.depth }

    /**
     * Room is the root at depth 0, tent sits under it at 1, and basil and mint sit at 2. The
     * archived zone is left out. Loose points only at that archived zone, so it ends up unplaced.
     * g1 and g2 place each other and go into unplaced rather than nodes.
     */
    @Test fun spaceTreeNestsByTheFirstVisibleRelationAndKeepsCyclesAndLoosePlantsApart() {
        val subjects = listOf(
            subject("room", "location"), subject("tent", "zone"), subject("old", "zone", archived = true),
            subject("basil", "plant"), subject("mint", "plant"), subject("loose", "plant"),
            subject("g1", "plant_group"), subject("g2", "plant_group"),
        )
        val placements = placed(
            Triple("tent", "located_in", "room"),
            Triple("basil", "in_zone", "tent"),
            // member_of is tried first, but its target is archived, so in_zone places mint.
            Triple("mint", "member_of", "old"), Triple("mint", "in_zone", "tent"),
            Triple("loose", "in_zone", "old"),
            Triple("g1", "member_of", "g2"), Triple("g2", "member_of", "g1"),
        )
        val (nodes, unplaced) = buildSpaceTree(subjects, placements).shape()
        assertEquals(listOf("room" to 0, "tent" to 1, "basil" to 2, "mint" to 2), nodes)
        // The plant root comes first, then the cycle, entered at its first name.
        assertEquals(listOf("loose" to 0, "g1" to 0, "g2" to 1), unplaced)
    }

    @Test fun currentPhaseIsTheLatestLifecycleEntryCountedFromItsDay() {
        // A fixed day and UTC keep the day counts independent of the clock and the machine's zone.
        val zone = ZoneOffset.UTC
        val today = LocalDate.of(2026, 3, 15)
        // Every entry sits at noon the given number of days before today and is confirmed.
        fun entry(id: String, plant: String, subtype: String, daysAgo: Long) = DiaryCalendarEvent(
            id, "lifecycle", ts = today.minusDays(daysAgo).atTime(12, 0).toEpochSecond(zone),
            subjectIds = setOf(plant), subtype = subtype, status = "confirmed",
        )
        val plants = listOf(subject("sol", "plant"), subject("cut", "plant"), subject("bare", "plant"), subject("tent", "zone"))
        val events = listOf(
            entry("v", "sol", "vegetative", 40), entry("b", "sol", "bloom", 3),
            entry("s", "cut", "seedling", 20), entry("h", "cut", "harvest", 1),
        )
        // Sol's latest entry is bloom from 3 days ago, counted as day 4 because its own day is day
        // 1. Cut's latest entry is a harvest, and bare has no entries, so only sol has a phase. A
        // zone alone yields an empty map.
        val phases = currentPhases(plants, events, today, zone)
        // Sol flowered three days ago: day 4 of bloom. The harvest ends cut's phase; bare has none.
        assertEquals(mapOf("sol" to PhaseSummary(GrowthPhase.BLOOM, today.minusDays(3), 4)), phases)
        assertEquals(emptyMap<String, PhaseSummary>(), currentPhases(listOf(subject("tent", "zone")), events, today, zone))
    }

    @Test fun moveTimeIsWholeSecondsNotAfterNow() {
        // Milliseconds are cut down to whole seconds, so ...999 ms still gives the same second and
        // never rounds up past now.
        assertEquals(1_700_000_000L, moveTimestamp(1_700_000_000_999L))
        assertEquals(1_700_000_000L, moveTimestamp(1_700_000_000_000L))
    }
}
