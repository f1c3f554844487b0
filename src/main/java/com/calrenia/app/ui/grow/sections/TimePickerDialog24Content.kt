/*
 * Renders a time-picker dialog body bound to a TimePickerState that the caller owns. The header
 * label and the TimePicker read the same state, so turning the dial updates the HH:mm text when
 * the content recomposes. The picked time reaches the caller only through the confirm button.
 * Dismiss calls onDismiss alone and leaves the state as the user edited it.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextAlign

import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgLabel
import com.calrenia.app.ui.theme.RgType

/**
 * Content of the 24-hour time picker dialog: a title, the currently selected
 * time as HH:mm, the Material3 [TimePicker] and a row with dismiss/confirm
 * buttons. Confirm reports the picked hour and minute.
 *
 * The period selector colours are left at their defaults.
 **/
@OptIn(ExperimentalMaterial3Api::class)
internal class TimePickerDialog24Content(
    private val title: String,
    private val state: TimePickerState,
    private val onDismiss: () -> Unit,
    private val onConfirm: (Int, Int) -> Unit,
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * content(), and must run inside composition.
     */
    @Composable
    operator fun invoke() {
        Column(
          modifier =
            Modifier.padding(24.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.CenterHorizontally
        ) {
          RgLabel(title, Modifier.fillMaxWidth())
          // Each field is zero-padded to two digits, so hour 7 and minute 5 become "07:05", while
          // hour 14 and minute 30 stay "14:30"; the state's hour runs from 0 to 23.
          val timeLabel =
            "${state.hour.toString().padStart(2, '0')}:${state.minute.toString().padStart(2, '0')}"
          Text(
            text = timeLabel,
            modifier = Modifier.fillMaxWidth().padding(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 18.dp),
            color = RgColors.ink,
            textAlign = TextAlign.Start,
            style = RgType.monoValue24
          )
          TimePicker(
            state = state,
            colors =
              TimePickerDefaults.colors(
                clockDialColor = RgColors.surface2,
                clockDialSelectedContentColor = RgColors.onAccent,
                clockDialUnselectedContentColor = RgColors.ink2,
                selectorColor = RgColors.crimson2,
                containerColor = RgColors.surface,
                timeSelectorSelectedContainerColor = RgColors.crimsonDimOnSurface,
                timeSelectorUnselectedContainerColor = RgColors.surface2,
                timeSelectorSelectedContentColor = RgColors.ink,
                timeSelectorUnselectedContentColor = RgColors.ink2
              )
          )
          // Arrangement.End pushes both buttons to the trailing edge, with dismiss placed before
          // confirm and an 8 dp gap between them.
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
          ) {
            TextButton(onClick = onDismiss) { cancelLabel() }
            Spacer(Modifier.width(8.dp))
            // The lambda reads state.hour and state.minute when the button is clicked, not when
            // the content is composed, so the latest dial position is reported.
            TextButton(onClick = { onConfirm(state.hour, state.minute) }) {
              setTimeLabel()
            }
          }
        }
    }
}
