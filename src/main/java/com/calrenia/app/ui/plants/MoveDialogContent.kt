/*
 * Renders the move dialog's confirm button and performs the move when it is clicked. A click sets
 * busy and clears moveError, then launches a coroutine in scope that sends a subject/move call
 * linking the subject to the selected target. On success onMoved runs, on failure moveError gets a
 * message, and busy is reset either way. The shared busy state both disables the button and swaps
 * its label while the request runs.
 */
package com.calrenia.app.ui.plants

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Subject
import com.calrenia.app.data.placementRelations
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.messageOr
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
internal fun MoveDialogContent(
    scope: CoroutineScope,
    targets: List<Subject>,
    selected: MutableState<String>,
    gateway: Gateway,
    subject: Subject,
    onMoved: () -> Unit,
    noun: String,
    busy: MutableState<Boolean>,
    moveError: MutableState<String?>
) {
    // Both conditions are needed; for example, an empty selection keeps the button disabled even
    // when no request is running.
    val enabled = selected.value.isNotBlank() && !busy.value
    val colors = ButtonDefaults.buttonColors(RgColors.crimson, RgColors.onAccent)
    // The handler is remembered against these keys only; busy and moveError are not keys, so the
    // closure keeps the state objects it was first built with.
    val onClick: () -> Unit = remember(scope, targets, selected, gateway, subject, onMoved, noun) {
        {
            busy.value = true
            moveError.value = null
            scope.launch {
                try {
                    // The chosen target decides which placement relation is sent.
                    val target = targets.first { it.id == selected.value }
                    // If no target has the selected id, first throws, and if the target's kind has
                    // no placement relation, getValue throws; the generic catch turns either into
                    // moveError.
                    gateway.call(
                        "subject/move",
                        jsonOf(
                            "subject_id" to subject.id,
                            "target_id" to selected.value,
                            "relation" to placementRelations.getValue(target.kind),
                            "ts" to moveTimestamp(gateway.serverNowMs())
                        )
                    )
                    onMoved()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    moveError.value = messageOr(e, "Could not move this $noun.")
                } finally {
                    // This runs after success, failure or cancellation, so the button always
                    // becomes usable again.
                    busy.value = false
                }
            }
        }
    }

    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RgShapes.sm,
        colors = colors
    ) {
        Text(if (busy.value) "Moving…" else "Move here", style = RgType.uiButton)
    }
}
