/*
 * Lists each detail a job needs as a row. A row shows a Saved pill when the item's set flag is
 * true. Otherwise it shows a button that stores that item's JSON object in the shared secret
 * state. The busy and disabled states are only read here, to gate those buttons.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calrenia.app.ui.StatusPill
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.str
import org.json.JSONObject

@Composable
internal fun ColumnScope.NeedsSecretsContent(
    needsSecrets: List<JSONObject>,
    secret: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    disabled: MutableState<Boolean>,
) {
    Text(
            "Details this job needs",
            style = MaterialTheme.typography.titleMedium,
    )
    for (item in needsSecrets) {
        Row(
                verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                    operatorText(str(item, "label", str(item, "name"))),
                    modifier = Modifier.weight(1f),
            )
            // optBoolean gives false when set is missing or not a boolean, so such items get the
            // button rather than the pill.
            if (item.optBoolean("set")) {
                StatusPill("Saved")
            } else {
                // The button is enabled only while neither busy nor disabled is true. Clicking
                // replaces any item chosen earlier.
                TextButton(
                        onClick = {
                            secret.value = item
                        },
                        enabled = !busy.value && !disabled.value,
                ) { secretButtonLabel() }
            }
        }
    }
    Text(
            "Values go straight to Home Assistant and are never saved on this phone.",
            color = muted,
            style = MaterialTheme.typography.bodySmall,
    )
}
