/*
 * Tests the pure functions behind the More pages, with no UI. `proposalActions` is checked per
 * candidate status, `scheduleWhen` and `scheduleCommand` for the payloads they build, and
 * `libraryQuery` for the command and filters it picks. Results are compared as
 * `ProposalActionPlan` values or as JSON strings, so key order as built matters.
 */
package com.calrenia.app.ui.features

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the More pages rest on: proposal plans, schedule `when` payloads, library queries. */
@RunWith(RobolectricTestRunner::class)
class MoreRulesTest {
    /**
     * Builds a candidate with id "c" and the given status, adding a `revert` object only when a
     * revert status is given.
     */
    private fun candidate(status: String, revert: String? = null) =
        JSONObject().put("id", "c").put("status", status).apply { if (revert != null) put("revert", JSONObject().put("status", revert)) }

    @Test fun proposalPlans() {
        assertEquals(ProposalActionPlan(true, true, false, ""), proposalActions(candidate("proposed"), true, true))
        // A stale proposal shows Apply but can't be applied.
        assertEquals(ProposalActionPlan(true, false, false, ""), proposalActions(candidate("stale"), true, true))
        assertEquals(ProposalActionPlan(false, false, true, ""), proposalActions(candidate("trial"), true, true))
        // With the second flag false, a proposed candidate gets the update message as its
        // `busyReason`.
        assertEquals("Update Grow Diary to 3.3.14 to apply proposals here", proposalActions(candidate("proposed"), false, true).busyReason)
        // With the third flag false, the administrator message is the `busyReason`.
        assertEquals("Only an administrator can apply proposals", proposalActions(candidate("kept"), true, false).busyReason)
        // A kept candidate whose revert is in "trial" is busy with the reverting message and
        // offers no action.
        assertEquals(ProposalActionPlan(false, false, false, "Reverting, checking progress"), proposalActions(candidate("kept", "trial"), true, true))
        assertEquals(ProposalActionPlan(false, false, false, ""), proposalActions(candidate("reverted"), true, true))
    }

    @Test fun scheduleWhenPayloadsAndCommands() {
        // The time is trimmed, so " 07:30 " becomes "07:30".
        assertEquals("""{"daily_at":"07:30"}""", scheduleWhen("daily", " 07:30 ").toString())
        assertEquals("""{"every_minutes":90}""", scheduleWhen("interval", "90").toString())
        // A once schedule ignores the text and runs in 0 minutes, as "soon" shows.
        assertEquals("""{"in_minutes":0}""", scheduleWhen("once", "soon").toString())
        assertEquals("""{"run_at_local":"2026-10-04T19:00"}""", scheduleWhen("date", "2026-10-04T19:00").toString())
        // Disabling is an update with `enabled` false rather than a command of its own.
        assertEquals("schedule/update" to """{"id":"s","enabled":false}""", scheduleCommand("disable", "s").let { it.first to it.second.toString() })
        assertEquals("schedule/run_now" to """{"id":"s"}""", scheduleCommand("run_now", "s").let { it.first to it.second.toString() })
    }

    /**
     * Every filter defaults to empty, and the payload is turned into a string so each case
     * compares the command and its JSON together.
     */
    private fun query(section: String, search: String = "", offset: Int = 0, memory: String = "", subject: String = "", category: String = "", source: String = "", verified: String = "") =
        libraryQuery(section, search, offset, memory, subject, category, source, verified).let { it.first to it.second.toString() }

    @Test fun libraryFilters() {
        // Listing notes pages 50 at a time and keeps the plant filter.
        assertEquals("knowledge/list" to """{"limit":50,"offset":100,"subject_id":"p"}""", query("knowledge", offset = 100, subject = "p"))
        // A text search of notes drops the plant filter and the paging.
        assertEquals("knowledge/search" to """{"query":"vpd","limit":20}""", query("knowledge", "vpd", 50, subject = "p"))
        // Symptoms page 60 at a time, and "unverified" becomes `verified` false.
        assertEquals(
            "symptoms/list" to """{"category":"pest","verified":false,"limit":60,"offset":60}""",
            query("symptoms", offset = 60, category = "pest", verified = "unverified"),
        )
        // Memories with no search recall by the chosen plant. With a search they use
        // `memory/search` with only the query.
        assertEquals("memory/recall" to """{"subject_id":"p"}""", query("memory", memory = "p"))
        assertEquals("memory/search" to """{"query":"pot"}""", query("memory", "pot", memory = "p"))
    }
}
