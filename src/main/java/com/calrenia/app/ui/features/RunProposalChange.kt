/*
 * Applies or reverts one candidate by sending its id to the matching git endpoint, then updates
 * local state. On success it keeps the returned candidate only if its id matches, and otherwise
 * fetches that candidate again. If the fetch fails, the local list is left unchanged. Errors
 * become operator-facing text in gitError, and proposalBusy is reset to false after either
 * outcome.
 */
package com.calrenia.app.ui.features

import androidx.compose.runtime.MutableState
import com.calrenia.app.data.ApiException
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.obj
import com.calrenia.app.ui.plainError
import com.calrenia.app.ui.str
import org.json.JSONObject

internal suspend fun runProposalChange(action: ProposalAction, gateway: Gateway, id: String, candidates: MutableState<List<JSONObject>>, proposalWatch: MutableState<Pair<String, Long>?>, gitError: MutableState<String>, proposalBusy: MutableState<Boolean>) {
    runCatching {
        val path = if (action == ProposalAction.Apply) "git/candidate_apply" else "git/candidate_revert"
        val payload = jsonOf("candidate_id" to id)
        obj(gateway.call(path, payload).asObject(), "candidate")
    }.onSuccess {
        // A returned candidate with another id is treated as missing, which avoids replacing the
        // wrong list entry.
        var candidate: JSONObject? = it.takeIf { str(it, "id") == id }
        // Reload the candidate when the response does not carry the one that was changed.
        if (candidate == null) {
            candidate = runCatching {
                val payload = jsonOf("candidate_id" to id)
                obj(gateway.call("git/candidate", payload).asObject(), "candidate")
            }.getOrNull()
        }
        if (candidate != null) {
            candidates.replaceCandidate(candidate)
        }
        // The id and time are recorded even when the reload failed, so watchers still learn a
        // change happened.
        proposalWatch.value = id to System.currentTimeMillis()
    }.onFailure { error ->
        gitError.value = operatorText(if (error is ApiException) proposalErrorText(error.code, error.message) else plainError(error, "The proposal could not be changed."))
    }
    // This runs after success or failure, so the buttons are enabled again.
    proposalBusy.value = false
}
