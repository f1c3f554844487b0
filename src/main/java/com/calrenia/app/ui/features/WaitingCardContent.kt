/*
 * Shows the card for a job that is waiting on the user. Its heading and warning depend on the
 * reason field, and its button writes confirm into the shared confirm state.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.str
import org.json.JSONObject

@Composable
internal fun ColumnScope.WaitingCardContent(
    waiting: JSONObject,
    confirm: MutableState<String>,
    busy: MutableState<Boolean>,
    disabled: MutableState<Boolean>,
) {
    val isDestination = str(waiting, "reason") == "destination"
    SmallLabel(if (isDestination) "CONFIRM THE DESTINATION" else "WAITING FOR YOU")
    Text(
            operatorText(str(waiting, "prompt")),
            style = MaterialTheme.typography.titleMedium,
    )
    // When the reason is secrets, this card shows no button.
    val isSecret = str(waiting, "reason") == "secrets"
    if (isDestination) {
        Text(
                "Continuing sends the secret to the device described above.",
                color = MaterialTheme.colorScheme.error,
        )
    }
    // optInt gives 0 when step is missing, so the button needs a step from 1 to 200 inclusive:
    // step 0 or 201 hides it, and step 200 shows it.
    val canContinue = waiting.optInt("step") in 1..200
    if (!isSecret && canContinue) {
        Button(
                onClick = {
                    confirm.value = "confirm"
                },
                enabled = !busy.value && !disabled.value,
        ) {
            Text(if (isDestination) "Confirm destination" else "Done, continue")
        }
    }
}
