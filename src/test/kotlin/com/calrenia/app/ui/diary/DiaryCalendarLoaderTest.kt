/*
 * Runs DiaryCalendarLoader over a DemoGateway and compares its month and growth results with what
 * the gateway reports directly. Expected dates come from each event's epoch-second ts in the
 * system zone, the same zone given to the loader, so days line up wherever the test runs.
 */
package com.calrenia.app.ui.diary

import com.calrenia.app.data.DemoGateway
import com.calrenia.app.data.DemoResources
import com.calrenia.app.data.DiaryCalendarLoader
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.GrowthPhase
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The calendar's month and growth loading on the demo diary. */
@RunWith(RobolectricTestRunner::class)
class DiaryCalendarLoaderTest {
    private val demo = DemoGateway(Dispatchers.Default, DemoResources.classpath())
    private val zone = ZoneId.systemDefault()

    @After fun tearDown() = demo.close()

    /**
     * Fetches one event with event/get and turns its ts, in seconds, into a local date.
     */
    private fun dateOf(id: String) = runBlocking {
        Instant.ofEpochSecond((demo.call("event/get", JSONObject().put("id", id)) as JSONObject).getLong("ts")).atZone(zone).toLocalDate()
    }

    @Test fun aMonthIsReadPageByPageAndKeepsOnlyItsOwnDays() = runBlocking {
        val day = dateOf("e-water")
        val month = YearMonth.from(day)
        val all = demo.call("event/list", JSONObject().put("limit", 500)) as JSONArray
        // The expected id-to-date map comes from one event/list call with limit 500, apart from
        // the loader's paging.
        val dates = (0 until all.length()).map(all::getJSONObject)
            .associate { it.getString("id") to Instant.ofEpochSecond(it.getLong("ts")).atZone(zone).toLocalDate() }
        val expected = dates.filterValues { YearMonth.from(it) == month }.keys
        // pageSize 2 spreads the month over several pages. The ids must match exactly, so days
        // from other months are excluded, and eventsByDate must group by local date.
        val loaded = DiaryCalendarLoader(demo, pageSize = 2).loadMonth(month, zone)
        assertTrue(loaded.complete)
        assertEquals(expected, loaded.events.map { it.id }.toSet())
        assertEquals(dates.filterValues { it == day }.keys, loaded.eventsByDate[day]?.map { it.id }?.toSet())
    }

    @Test fun aServerThatIgnoresTheOffsetGivesAnIncompleteMonth() = runBlocking {
        // Delegates to demo but forces offset 0 on each call, so every page repeats the first one.
        // The loader must then call the month incomplete and give a notice.
        val repeating = object : Gateway by demo {
            override suspend fun call(name: String, data: JSONObject): Any? = demo.call(name, JSONObject(data.toString()).put("offset", 0))
        }
        val loaded = DiaryCalendarLoader(repeating, pageSize = 1).loadMonth(YearMonth.from(dateOf("e-water")), zone)
        assertFalse(loaded.complete)
        assertNotNull(loaded.notice)
    }

    @Test fun growthTimelinesFollowTheLifecycleEntries() = runBlocking {
        val bloom = dateOf("phase-sol-bloom")
        val month = YearMonth.from(bloom)
        // The single s-basil timeline must end in a BLOOM segment that starts on the bloom entry's
        // date.
        val growth = DiaryCalendarLoader(demo).loadGrowth(month, zone, LocalDate.now(zone), subjectId = "s-basil")
        assertTrue(growth.complete)
        val segments = growth.timelines.single().segments
        assertEquals(GrowthPhase.BLOOM to bloom, segments.last().phase to segments.last().start)
        // Only when bloom is not on the 1st does an earlier vegetative segment fall inside the
        // month, ending where bloom starts.
        if (bloom.dayOfMonth > 1) assertEquals(GrowthPhase.VEGETATIVE to bloom, segments.first().phase to segments.first().endExclusive)
    }
}
