/*
 * Captures every argument of plantsScreenContent in an object that implements Function2 over a
 * Composer and an Int, so it can be invoked later as a composable lambda.
 */
package com.calrenia.app.ui.plants

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Subject

class PlantsScreenContentLambda(
    val gateway: Gateway,
    val store: GardenStore,
    val subject: Subject,
    val phase: PhaseSummary,
    val text: String,
    val action: () -> Unit,
    val secondaryAction: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Any?> {
    override fun invoke(composer: Composer, flags: Int): Any? {
        // The stored changed and defaults values go ahead of the composer and flags supplied at
        // call time, and plantsScreenContent's result is returned unchanged.
        return plantsScreenContent(
            gateway,
            store,
            subject,
            phase,
            text,
            action,
            secondaryAction,
            modifier,
            changed,
            defaults,
            composer,
            flags
        )
    }
}
