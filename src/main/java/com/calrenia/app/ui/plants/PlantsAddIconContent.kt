package com.calrenia.app.ui.plants

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

/**
 * Icon for the add button. Its content description is "Add space" when spaces is true, otherwise
 * "Add plant".
 */
internal class PlantsAddIconContent(
    private val spaces: Boolean,
) : Function2<Composer, Int, Unit> {

    override operator fun invoke(`$composer`: Composer, `$changed`: Int) {
        // This lambda takes no scope parameter, so the mask is 0x3 and 0x2 means unchanged. With a
        // skipping composer, the previous output is reused.
        if ((`$changed` and 0x3 == 0x2) && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                2120056368, `$changed`, -1,
                "com.calrenia.app.ui.plants.PlantsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PlantsScreens.kt:179)"
            )
        }
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = (("Add " + (if (spaces) "space" else "plant")))
            ,
            modifier = null,
            tint = Color.Unspecified,
            composer = `$composer`,
            `$changed` = 0x0,
            `$default` = 0xc
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
