package com.calrenia.app.ui.plants

import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.calrenia.app.ui.theme.RgColors

/**
 * Filled add button on the plants screen. Its icon content is built by PlantsAddIconContent, using
 * the same group key that class traces with.
 */
internal class PlantsAddButtonContent(
    private val adding: MutableState<Boolean>,
    private val spaces: Boolean,
) : Function2<Composer, Int, Unit> {

    /**
     * Filled add button; a click sets the adding state.
     */
    override operator fun invoke(`$composer`: Composer, `$changed`: Int) {
        if ((`$changed` and 0x3 == 0x2) && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1694165232, `$changed`, -1,
                "com.calrenia.app.ui.plants.PlantsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PlantsScreens.kt:175)"
            )
        }
        `$composer`.startReplaceGroup(-1647034758)
        // The click callback is rebuilt only on first composition or when a different adding state
        // object is passed. Otherwise the remembered instance is reused.
        val invalid = `$composer`.changed(adding)
        var onAdd = `$composer`.rememberedValue()
        if (invalid || onAdd == Composer.Companion.Empty) {
            onAdd = { adding.value = true }
            `$composer`.updateRememberedValue(onAdd)
        }
        `$composer`.endReplaceGroup()
        // The "plant-add" test tag stays the same whether spaces is true or false, so tests find
        // this button in both modes.
        FilledIconButton(
            onClick = onAdd as Function0<Unit>,
            modifier = Modifier.testTag("plant-add"),
            enabled = false,
            shape = null,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = RgColors.crimson,
                contentColor = RgColors.onAccent,
                disabledContainerColor = 0L,
                disabledContentColor = 0L,
                composer = `$composer`,
                `$changed` = (IconButtonDefaults.`$stable` shl 12) or 0x36,
                `$default` = 0xc
            ),
            interactionSource = null,
            content = rememberComposableLambda(
                2120056368, true,
                PlantsAddIconContent(spaces), `$composer`, 0x36
            ),
            composer = `$composer`,
            `$changed` = 0x180030,
            `$default` = 0x2c
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
