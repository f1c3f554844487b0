package com.calrenia.app.ui.plants

import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.calrenia.app.ui.theme.RgColors

/**
 * Filled add button on the plants screen, with PlantsAddIconContent as its icon; a click sets the
 * adding state.
 */
@Composable
internal fun PlantsAddButtonContent(adding: MutableState<Boolean>, spaces: Boolean) {
    // The "plant-add" test tag stays the same whether spaces is true or false, so tests find
    // this button in both modes.
    FilledIconButton(
        onClick = { adding.value = true },
        modifier = Modifier.testTag("plant-add"),
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = RgColors.crimson,
            contentColor = RgColors.onAccent,
        ),
    ) { PlantsAddIconContent(spaces) }
}
