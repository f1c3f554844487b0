/*
 * Animates the given offset back to 0f over 180 milliseconds with fast-out-slow-in easing,
 * suspending the caller until the animation ends.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateNudge(offset: Animatable<Float, AnimationVector1D>) {
    offset.animateTo(0f, tween(180, easing = FastOutSlowInEasing))
}
