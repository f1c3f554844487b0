package com.calrenia.app.alerts

import org.json.JSONArray
import org.json.JSONObject

/**
 * Evaluation-and-lifecycle state for the proactive alert engine. Rule Conditions are compared against
 * the previously emitted state, so a Condition whose instance is unchanged never notifies again. A new
 * instance notifies once as an edge, unless the rule is still inside its repeat cadence
 * ([URGENT_REPEAT_MS] for Urgent, [INFO_REPEAT_MS] for Info), a recent live push already covered one
 * of its [Condition.entities], or it is an Info alert before the baseline pass. A held notify is
 * retried once the cooldown has elapsed.
 *
 * [evaluate] owns the Condition rules; [push] owns live device pushes and dedupes them by
 * [PushAlert.dedupeKeys]; [event] handles per-event alerts deduped by a seen-set.
 */
class AlertEngine(
    private val urgentRepeatMs: Long = URGENT_REPEAT_MS,
    private val infoRepeatMs: Long = INFO_REPEAT_MS,
) {
    /** Set after the first [evaluate]; until then Info conditions are recorded but not posted.
     *  Persisted with the rest of the state. */
    var baselined = false
        private set

    /** Info climate rules are recorded but not posted until this turns true (an [evaluate] with
     *  known climate). */
    var climateBaselined = false
        private set

    /** Change-event seen-set priming, set by [markSeen]. */
    var changesBaselined = false
        private set

    /** Change-review seen-set priming, set by [markReviewSeen]. Independent of [changesBaselined]. */
    var reviewBaselined = false
        private set

    private class Active(
        /** Condition.instance of the emitted state. */
        val instance: String,
        /** Time the notify edge was posted — null while it has not notified. */
        var notifiedAt: Long?,
        /** The alert id the notification was/will be posted under (rule namespace). */
        val alertId: String,
        /** Condition.entities captured at emit time — kept so a live push can still be matched
         *  against this alert. */
        val entities: Set<String>,
        /** Earliest retry time of a held notify (null when none is pending). */
        val retryAt: Long? = null,
    )

    private val active = LinkedHashMap<String, Active>()

    /** rule → last notify time. The cooldown schedule. */
    private val lastNotified = HashMap<String, Long>()

    /** push dedupeKey → last post time (maintained by [push] only). */
    private val recentPushes = HashMap<String, Long>()

    /** Condition entityId → last live push time: "a live push covers this Condition". */
    private val pushEvidence = HashMap<String, Long>()

    /** Per-event dedupe keys already seen. */
    private val seenEvents = LinkedHashMap<String, Long>()

    /** Condition rule ids currently in emitted-Active state (clear bookkeeping / tests). */
    val activeRules: Set<String> get() = active.keys.toSet()

    /**
     * One Conditions snapshot → outputs. Active rules missing from the snapshot are cleared, unless
     * [unknown] reports their state as unknown. [climateKnown] marks climate as baselined.
     */
    fun evaluate(
        conditions: List<Condition>,
        nowMs: Long,
        unknown: (String) -> Boolean = { false },
        climateKnown: Boolean = true,
    ): List<AlertOutput> {
        prune(nowMs)
        val out = mutableListOf<AlertOutput>()
        val matched = HashSet<String>()
        for (c in conditions) {
            // Duplicate rule ids are malformed input — first wins, so `matched`, updates, and clears
            // can never diverge.
            if (!matched.add(c.rule)) continue
            val prev = active[c.rule]
            val sameInstance = prev?.instance == c.instance
            // Active instance held: nothing to do unless a held notify is due for retry.
            if (sameInstance && (prev?.notifiedAt != null || prev?.retryAt == null || nowMs < prev.retryAt)) continue
            val aid = "rule:" + c.rule
            val alert = Alert(aid, c.severity, c.title, c.body, AlertTarget.Grow, c.alarm)
            // True while still inside the repeat window. For example, an Urgent rule notified at 0
            // min is cooledDown at 9 min and free again at 10 min. Reaching exactly the window
            // counts as free, which lets a retry scheduled at the edge post.
            val cooledDown = lastNotified[c.rule]?.let { nowMs - it < repeatMs(c.severity) } ?: false
            // Dedupe-suppression: the same failure was just surfaced by a live push on any of this
            // Condition's entities.
            val mutedByPush = c.entities.any { pushEvidence[it]?.let { t -> nowMs - t < urgentRepeatMs } == true }
            // Info alerts stay silent before the baseline pass (climate rules also before climate is known).
            val mutedBaseline = !(baselined && (climateBaselined || !AlertRules.isClimateRule(c.rule))) &&
                c.severity == AlertSeverity.Info
            if (!cooledDown && !mutedByPush && !mutedBaseline) {
                active[c.rule] = Active(c.instance, nowMs, aid, c.entities)
                lastNotified[c.rule] = nowMs
                out += AlertOutput.Post(alert)
                continue
            }
            if (prev?.notifiedAt != null) {
                // Already notified: update the delivered alert silently.
                active[c.rule] = Active(c.instance, prev.notifiedAt, aid, c.entities)
                out += AlertOutput.Post(alert.copy(silent = true))
                continue
            }
            // Held only by the cooldown: schedule the retry at the cooldown edge.
            val retryAt = if (cooledDown && !mutedByPush && !mutedBaseline) {
                // This is non-null because cooledDown implies an entry exists. For example, an
                // Info rule notified at 0 and re-instanced at 20 min gets a retry at 60 min.
                lastNotified[c.rule]?.plus(repeatMs(c.severity))
            } else null
            active[c.rule] = Active(c.instance, null, aid, c.entities, retryAt)
        }
        // The entries are copied because the loop removes from `active`.
        for ((rule, a) in active.entries.toList()) {
            // Rules whose state is unknown stay active, so a transient data gap does not clear and
            // later re-notify them.
            if (rule in matched || unknown(rule)) continue
            active.remove(rule)
            out += AlertOutput.Clear(a.alertId)
        }
        // This is set only after the loop, so Info conditions in the very first snapshot are
        // stored as held (notifiedAt null) rather than posted.
        baselined = true
        if (climateKnown) climateBaselined = true
        return out
    }

    /** Earliest pending notify retry across active conditions, skipping rules matched by [skip].
     *  Null = no retry pending. */
    fun nextRetryMs(skip: (String) -> Boolean = { false }): Long? =
        active.filterKeys { !skip(it) }.values.mapNotNull { it.retryAt }.minOrNull()

    /** Live push → outputs. A push sharing an entity with a recently notified Condition alert updates
     *  that alert silently; otherwise a fresh Post, deduped by [PushAlert.dedupeKeys]. */
    fun push(push: PushAlert, nowMs: Long): List<AlertOutput> {
        prune(nowMs)
        if (push.clear) return listOf(AlertOutput.Clear(push.alert.id))
        // One recent matching key suppresses the whole push. Keys are only refreshed when a push
        // actually posts, so a suppressed push does not extend the window.
        if (push.dedupeKeys.any { recentPushes[it]?.let { t -> nowMs - t < urgentRepeatMs } == true }) return emptyList()
        for (k in push.dedupeKeys) recentPushes[k] = nowMs
        // Silent confirmation: a push whose devices are evidence for a recently notified Condition.
        val winner = active.values.firstOrNull { a ->
            a.notifiedAt?.let { nowMs - it < urgentRepeatMs } == true &&
                a.entities.any { it in push.entities }
        }
        // This evidence also mutes Info Conditions in [evaluate], always for the urgent window,
        // whatever the Condition's severity.
        for (e in push.entities) pushEvidence[e] = nowMs // this live push now covers those Conditions
        return listOf(AlertOutput.Post(if (winner != null)
            push.alert.copy(id = winner.alertId, silent = true)
        else push.alert))
    }

    /** Per-event alert: each [dedupeKey] posts at most once; inside [rule]'s repeat window the post
     *  is a silent update. */
    fun event(
        rule: String,
        dedupeKey: String,
        alert: Alert,
        nowMs: Long,
    ): List<AlertOutput> {
        prune(nowMs)
        // Keys expire after SEEN_EVENT_MS or when the MAX_SEEN_EVENTS cap is hit. After that the
        // same key posts again.
        if (dedupeKey in seenEvents) return emptyList()
        seenEvents[dedupeKey] = nowMs
        val cooledDown = lastNotified[rule]?.let { nowMs - it < repeatMs(alert.severity) } ?: false
        if (cooledDown) {
            // A silent update does not touch lastNotified, so the window stays anchored to the
            // last audible post.
            return listOf(AlertOutput.Post(alert.copy(silent = true)))
        }
        lastNotified[rule] = nowMs
        return listOf(AlertOutput.Post(alert))
    }

    fun markSeen(dedupeKeys: Collection<String>, nowMs: Long) {
        dedupeKeys.forEach { seenEvents[it] = nowMs }
        changesBaselined = true
        prune(nowMs)
    }

    fun markReviewSeen(dedupeKeys: Collection<String>, nowMs: Long) {
        dedupeKeys.forEach { seenEvents[it] = nowMs }
        reviewBaselined = true
        prune(nowMs)
    }

    private fun repeatMs(severity: AlertSeverity) =
        if (severity == AlertSeverity.Urgent) urgentRepeatMs else infoRepeatMs

    private fun prune(nowMs: Long) {
        recentPushes.entries.removeAll { nowMs - it.value > urgentRepeatMs }
        pushEvidence.entries.removeAll { nowMs - it.value > urgentRepeatMs }
        // Entries are kept for infoRepeatMs only. If urgentRepeatMs were larger than infoRepeatMs,
        // Urgent cooldowns would be dropped before they expire.
        lastNotified.entries.removeAll { nowMs - it.value > infoRepeatMs }
        seenEvents.entries.removeAll { nowMs - it.value > SEEN_EVENT_MS }
        // Insertion order drives eviction. Re-marking an existing key refreshes its time but not
        // its position, so the oldest first-seen keys go first.
        while (seenEvents.size > MAX_SEEN_EVENTS) seenEvents.remove(seenEvents.keys.first())
    }

    fun toJson(): JSONObject = JSONObject()
        .put("v", 1)
        .put("baselined", baselined)
        .put("climateBaselined", climateBaselined)
        .put("changesBaselined", changesBaselined)
        .put("reviewBaselined", reviewBaselined)
        .put("active", JSONObject().apply {
            active.forEach { (rule, a) ->
                put(rule, JSONObject()
                    .put("instance", a.instance)
                    .put("notifiedAt", a.notifiedAt ?: JSONObject.NULL)
                    .put("retryAt", a.retryAt ?: JSONObject.NULL)
                    .put("entities", JSONArray(a.entities.toList())))
            }
        })
        .put("lastNotified", JSONObject(lastNotified))
        .put("recentPushes", JSONObject(recentPushes))
        .put("pushEvidence", JSONObject(pushEvidence))
        .put("seenEvents", JSONObject(seenEvents))

    companion object {
        /** Urgent repeat cadence AND the push window it matches against — one knob. */
        const val URGENT_REPEAT_MS = 10 * 60_000L

        /** Info repeat cadence: once per hour. */
        const val INFO_REPEAT_MS = 60 * 60_000L

        /** How long seen event keys are kept. */
        private const val SEEN_EVENT_MS = 7 * 24 * 60 * 60_000L

        private const val MAX_SEEN_EVENTS = 300

        fun fromJson(json: JSONObject?): AlertEngine {
            // A missing or unknown version starts fresh with every baseline false, so the next
            // evaluate re-baselines silently.
            if (json == null || json.optInt("v") != 1) return AlertEngine()
            val e = AlertEngine()
            e.baselined = json.optBoolean("baselined")
            // State without the climate flag falls back to the general baseline.
            e.climateBaselined = json.optBoolean("climateBaselined", e.baselined)
            e.changesBaselined = json.optBoolean("changesBaselined")
            e.reviewBaselined = json.optBoolean("reviewBaselined")
            json.optJSONObject("active")?.let { m ->
                val keys = m.keys()
                while (keys.hasNext()) {
                    val rule = keys.next() ?: continue
                    val a = m.optJSONObject(rule) ?: continue
                    val entities = a.optJSONArray("entities")?.let { arr ->
                        (0 until arr.length()).map { arr.optString(it) }.toSet()
                    } ?: emptySet()
                    // isNull is also true for a missing key, so absent fields restore as null.
                    val nextNotified = if (a.isNull("notifiedAt")) null else a.optLong("notifiedAt")
                    val nextRetry = if (a.isNull("retryAt")) null else a.optLong("retryAt")
                    val instance = a.optString("instance")
                    // The id is rebuilt with the same "rule:" prefix as [evaluate], so a later
                    // Clear targets the already-delivered notification.
                    e.active[rule] = Active(instance, nextNotified, "rule:" + rule, entities, nextRetry)
                }
            }
            fun longs(source: JSONObject?, into: MutableMap<String, Long>) {
                if (source == null) return
                val it = source.keys()
                // Non-numeric values restore as 0. The next prune then treats them as long
                // expired.
                while (it.hasNext()) it.next()?.let { k -> into[k] = source.optLong(k) }
            }
            longs(json.optJSONObject("lastNotified"), e.lastNotified)
            longs(json.optJSONObject("recentPushes"), e.recentPushes)
            longs(json.optJSONObject("pushEvidence"), e.pushEvidence)
            longs(json.optJSONObject("seenEvents"), e.seenEvents)
            return e
        }
    }
}
