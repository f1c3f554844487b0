package com.calrenia.app.ui.plants

import com.calrenia.app.data.DiaryCalendarEvent
import com.calrenia.app.data.DiaryCalendarPlant
import com.calrenia.app.data.GrowthPhase
import com.calrenia.app.data.Placement
import com.calrenia.app.data.Subject
import com.calrenia.app.data.buildGrowthTimelines
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Human phase name (Seedling / Vegetation / Bloom). */
fun phaseName(phase: GrowthPhase): String = when (phase) {
    GrowthPhase.SEEDLING -> "Seedling"
    GrowthPhase.VEGETATIVE -> "Vegetation"
    GrowthPhase.BLOOM -> "Bloom"
}

/**
 * Computes the current phase and its start date for every plant from the growth timelines: the segment
 * containing [today], dated by its source event when that date resolves, otherwise by the segment start.
 */
fun currentPhases(
    plants: List<Subject>,
    events: List<DiaryCalendarEvent>,
    today: LocalDate,
    zone: ZoneId,
): Map<String, PhaseSummary> {
    val plantSubjects = plants.filter { it.isPlant }
    // With no plants there is nothing to place on a timeline, so the timeline build is skipped.
    if (plantSubjects.isEmpty()) return emptyMap()
    val eventsById = events.associateBy { it.id }
    val month = YearMonth.from(today)
    return buildGrowthTimelines(
        month,
        zone,
        today,
        plantSubjects.map { DiaryCalendarPlant(it.id, it.name, it.kind, it.archivedTs) },
        events,
    ).mapNotNull { timeline ->
        val current = timeline.segments.firstOrNull { today >= it.start && today < it.endExclusive }
            ?: return@mapNotNull null
        val source = eventsById[current.sourceEventId]
        // A source event whose date cannot be resolved is ignored, and the segment start is used
        // instead.
        val planted = source?.let { runCatching { it.dateIn(zone) }.getOrNull() } ?: current.start
        // The day count is 1-based: a phase dated today is day 1, and one dated three days ago is
        // day 4.
        timeline.plant.id to PhaseSummary(current.phase, planted, ChronoUnit.DAYS.between(planted, today) + 1)
    }.toMap()
}

/** Renders a snake_case or kebab-case token as a sentence label. */
fun attributeLabel(value: String): String =
    value.trim().replace('_', ' ').replace('-', ' ').replaceFirstChar { it.titlecase(Locale.ROOT) }

// ---------- Spaces tree / placements ----------

fun kindName(kind: String): String = when (kind) {
    "plant" -> "Plant"
    "plant_group" -> "Plant group"
    "group" -> "Group"
    "grow" -> "Grow"
    "zone", "space" -> "Zone"
    "location" -> "Location"
    "" -> "Subject"
    else -> kind.replace('_', ' ').replaceFirstChar { it.titlecase(Locale.ROOT) }
}

/** Singular noun for a kind. */
fun kindNoun(kind: String): String = when (kind) {
    "plant" -> "plant"
    "plant_group", "group" -> "group"
    "grow", "zone", "space", "location" -> "space"
    else -> "item"
}

/** Placement relations tried in this order when resolving a subject's parent among visible subjects. */
private val parentOrder = listOf("member_of", "in_zone", "in_grow", "located_in")

fun parentOf(subjectId: String, placements: Map<String, List<Placement>>, visible: Map<String, Subject>): Subject? {
    val list = placements[subjectId].orEmpty()
    for (rel in parentOrder) {
        // Only the first placement of each relation counts. If its target is not visible, the next
        // relation is tried.
        val target = list.firstOrNull { it.relation == rel }?.targetId ?: continue
        visible[target]?.let { return it }
    }
    return null
}

/** Ordered location ancestry for secondary text, nearest parent first. */
fun locationPath(subjectId: String, subjects: List<Subject>, placements: Map<String, List<Placement>>): String {
    val visible = subjects.associateBy { it.id }
    val path = mutableListOf<String>()
    val seen = mutableSetOf(subjectId)
    var cursor: Subject? = parentOf(subjectId, placements, visible)
    // The start subject is seeded in seen, so a cycle back to it stops the walk. At most four
    // ancestors are listed.
    while (cursor != null && seen.add(cursor.id) && path.size < 4) {
        path.add(cursor.name)
        cursor = parentOf(cursor.id, placements, visible)
    }
    return path.joinToString(" · ")
}

/** Sort rank by kind: location, grow, zone/space, group, plant, then anything else. */
private fun kindRank(kind: String): Int = when (kind) {
    "location" -> 0
    "grow" -> 1
    "zone", "space" -> 2
    "plant_group", "group" -> 3
    "plant" -> 4
    else -> 5
}

/**
 * Builds the hierarchy by walking down from top-level subjects, each subject nested under its single
 * resolved parent. Space roots form the main tree; other roots and anything not reached go to the unplaced list.
 */
fun buildSpaceTree(subjects: List<Subject>, placements: Map<String, List<Placement>>): SpaceTree {
    // Archived subjects are dropped, so their children fall back to another relation or become
    // roots.
    val visible = subjects.filterNot { it.isArchived }
    val visibleById = visible.associateBy { it.id }
    val childrenByParent = linkedMapOf<String, MutableList<Subject>>()
    val roots = mutableListOf<Subject>()
    visible.forEach { subject ->
        val parent = parentOf(subject.id, placements, visibleById)
        // A subject placed under itself is treated as a root, so it is never nested as its own
        // child.
        if (parent == null || parent.id == subject.id) roots += subject
        else childrenByParent.getOrPut(parent.id) { mutableListOf() } += subject
    }
    // The id tiebreak keeps the order stable when kind and name match.
    val sort = compareBy<Subject>({ kindRank(it.kind) }, { it.name.lowercase(Locale.ROOT) }, { it.id })
    val emitted = mutableSetOf<String>()
    val nodes = buildList {
        // Spaces are walked first, so their subtrees are marked emitted before the unplaced list
        // is built.
        roots.filter { it.isSpace }.sortedWith(sort)
            .forEach { walk(emitted, childrenByParent, sort, it, 0, this) }
    }
    val unplaced = buildList {
        roots.filterNot { it.isSpace }.sortedWith(sort)
            .forEach { walk(emitted, childrenByParent, sort, it, 0, this) }
        // This catches subjects only reachable through a parent cycle. They appear at depth 0.
        visible.filterNot { it.id in emitted }.sortedWith(sort)
            .forEach { walk(emitted, childrenByParent, sort, it, 0, this) }
    }
    return SpaceTree(nodes, unplaced)
}

private fun walk(
    emitted: MutableSet<String>, childrenByParent: Map<String, List<Subject>>, sort: Comparator<Subject>,
    subject: Subject, depth: Int, out: MutableList<SpaceNode>,
) {
    // emitted is shared across both lists, so each subject appears exactly once overall.
    if (!emitted.add(subject.id)) return // guards malformed cyclic data
    out += SpaceNode(subject, depth)
    childrenByParent[subject.id].orEmpty().sortedWith(sort)
        .forEach { walk(emitted, childrenByParent, sort, it, depth + 1, out) }
}
