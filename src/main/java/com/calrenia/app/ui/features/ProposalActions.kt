/*
 * Decides which proposal actions a screen offers, the confirmation and error text for them, and
 * how long to keep refreshing. proposalActions takes the support flag from proposalSupported and
 * checks proposalReverting, which proposalPollMillis also uses. mergeProposal lays a freshly
 * fetched copy over the one on screen when both have the same id. Polling repeats every 4 s while
 * a trial or revert settles, but only within five minutes of the last action.
 */
package com.calrenia.app.ui.features

import com.calrenia.app.data.CommandPolicy
import com.calrenia.app.data.Session
import com.calrenia.app.ui.str
import org.json.JSONObject

/**
 * 5 * 60,000 = 300,000 ms; once this much time has passed since an action, proposalPollMillis
 * stops polling even if the proposal is still settling.
 */
private const val POLL_WINDOW_MS = 5 * 60_000L

/**
 * A set "reverting" flag wins whatever the status; otherwise only a kept row whose "revert" object
 * has status proposed or trial counts, and a missing revert object gives false.
 */
fun proposalReverting(candidate: JSONObject): Boolean {
    if (candidate.optBoolean("reverting")) return true
    if (str(candidate, "status") != "kept") return false
    val status = candidate.optJSONObject("revert")?.optString("status") ?: return false
    return status in setOf("proposed", "trial")
}

fun proposalSupported(session: Session): Boolean =
    session.isDemo || CommandPolicy.supports("git/candidate_apply", session.version)

/**
 * The shown copy is rebuilt from its JSON text so it is never changed in place; live values
 * overwrite matching keys, and keys only in shown stay.
 */
fun mergeProposal(shown: JSONObject, live: JSONObject?): JSONObject {
    if (live == null || str(live, "id") != str(shown, "id")) return shown
    val merged = JSONObject(shown.toString())
    live.keys().forEach { key -> merged.put(key, live.get(key)) }
    return merged
}

/**
 * Only proposed or stale rows (new changes) and trial or kept rows (reversible) can get actions.
 * The blockers are checked in order: support, then admin, then reverting, and each leaves every
 * action off with a reason. For example, a stale row with support and admin shows apply but
 * disabled, and no revert.
 */
fun proposalActions(candidate: JSONObject, supported: Boolean, admin: Boolean): ProposalActionPlan {
    val status = str(candidate, "status")
    val newChange = status == "proposed" || status == "stale"
    val reversible = status == "trial" || status == "kept"
    var plan = ProposalActionPlan(apply = false, applyEnabled = false, revert = false, busyReason = "")
    if (newChange || reversible) plan = when {
        !supported -> plan.copy(busyReason = "Update Grow Diary to 3.3.14 to apply proposals here")
        !admin -> plan.copy(busyReason = "Only an administrator can apply proposals")
        proposalReverting(candidate) -> plan.copy(busyReason = "Reverting, checking progress")
        else -> ProposalActionPlan(apply = newChange, applyEnabled = status == "proposed", revert = reversible, busyReason = "")
    }
    return plan
}

/**
 * Returns a title and a body; reverting a trial undoes it now, while reverting any other status is
 * described as an inverse change run as a new trial.
 */
fun proposalConfirmation(action: ProposalAction, candidate: JSONObject): Pair<String, String> {
    val label = "\u201c${ProposalPresentation.label(candidate)}\u201d"
    return if (action == ProposalAction.Apply)
        "Apply $label?" to "This starts a trial of the change. If Home Assistant stays healthy the trial keeps itself; otherwise it reverts by itself."
    else
        (if (str(candidate, "status") == "trial") "Revert $label?" to "This undoes the trial now."
        else "Revert $label?" to "This applies an inverse change as a new trial. If Home Assistant stays healthy the revert keeps itself.")
}

fun proposalErrorText(code: String, message: String): String = when (code) {
    "conflict" -> "This proposal changed. Refresh and look again."
    "busy" -> "The operator is busy. Try again in a moment."
    "unauthorized" -> "Only an administrator can apply proposals"
    // Keep the operator's message when it has one.
    "not_allowed" -> message.ifBlank { "The operator does not allow applying proposals." }
    "bridge_unavailable" -> "The operator is not reachable from Home Assistant."
    else -> message.ifBlank { "The proposal could not be changed." }
}

/** Milliseconds until the next refresh, or null to stop polling. */
fun proposalPollMillis(candidate: JSONObject, sinceActionMs: Long): Long? {
    // Example: a trial 2 minutes after the action polls again in 4,000 ms, but at 5 minutes or
    // later it returns null.
    val settling = str(candidate, "status") == "trial" || proposalReverting(candidate)
    return if (settling && sinceActionMs < POLL_WINDOW_MS) 4_000L else null
}
