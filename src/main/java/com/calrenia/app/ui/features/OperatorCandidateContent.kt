/*
 * Renders one configuration candidate inside a column: its title, an optional status pill and its
 * detail, then Apply and Revert buttons chosen by proposalActions from the session's proposal
 * support and admin flag. Pressing either button does not change anything yet; it only stores the
 * action and candidate id in proposalConfirm for whatever observes that state. While proposalBusy
 * is true, both buttons are disabled. A Review button opens the resolved review link through
 * openReview, which writes failure text into error.
 */
package com.calrenia.app.ui.features

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Session
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.StatusPill
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.str
import org.json.JSONObject

@Composable
internal fun ColumnScope.OperatorCandidateContent(
    candidate: JSONObject,
    gateway: Gateway,
    context: Context,
    session: State<Session>,
    proposalConfirm: MutableState<Pair<ProposalAction, String>?>,
    proposalBusy: MutableState<Boolean>,
    reviewUrl: MutableState<String>,
    error: MutableState<String>,
) {
    Text(text = operatorText(ProposalPresentation.title(candidate)), style = MaterialTheme.typography.titleMedium)
    // A blank status becomes null, so no empty pill is drawn.
    val status = ProposalPresentation.status(candidate).takeIf { it.isNotBlank() }
    if (status != null) {
        StatusPill(status)
    }
    Text(text = operatorText(ProposalPresentation.detail(candidate)), color = muted)
    val propActions: ProposalActionPlan =
        proposalActions(candidate, proposalSupported(session.value), session.value.isAdmin)
    // The row is composed only when at least one action is offered, so no empty row takes up
    // space.
    if (propActions.apply || propActions.revert) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (propActions.apply) {
                // Apply needs the plan's applyEnabled flag and an idle state; pressing it only
                // queues the Apply and id pair for confirmation.
                Button(
                    { proposalConfirm.value = ProposalAction.Apply to str(candidate, "id") },
                    enabled = propActions.applyEnabled && !proposalBusy.value,
                    content = { Text("Apply") },
                )
            }
            if (propActions.revert) {
                // Unlike Apply, Revert is gated only by the busy flag.
                OutlinedButton(
                    { proposalConfirm.value = ProposalAction.Revert to str(candidate, "id") },
                    enabled = !proposalBusy.value,
                    content = { Text("Revert") },
                )
            }
        }
    }
    // This explains why an Apply button is shown but disabled.
    if (propActions.apply && !propActions.applyEnabled) {
        SmallLabel("Out of date, review in Home Assistant")
    }
    if (propActions.busyReason.isNotBlank()) {
        SmallLabel(propActions.busyReason)
    }
    // The candidate's own review link wins over the screen-wide one.
    val review = str(candidate, "review_url", reviewUrl.value)
    // The Review button is hidden when the resolved link is blank.
    if (review.isNotBlank()) {
        Button(
            { openReview(gateway, context, { error.value = it }, review) },
            content = { Text("Review") },
        )
    }
}
