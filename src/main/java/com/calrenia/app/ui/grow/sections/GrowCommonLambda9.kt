/*
 * Captures every argument of one renderCommon call so the call can be stored and run later as a
 * Function2 of a Composer and a change mask. The constructor holds all of the values, and invoke
 * passes them back in their original order, followed by the composer and the mask it is given.
 * Each invoke therefore renders the same captured inputs, and only the composer and the mask
 * change between calls.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle

/**
 * The property order must match renderCommon's parameter order. Several properties share a type
 * (String, Boolean, Float, Int, or the two lambdas), so swapping two of them would still compile
 * but would pass the wrong values.
 */
class GrowCommonLambda9(
    private val title: String,
    private val subtitle: String,
    private val onClick: () -> Unit,
    private val onAction: () -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val selected: Boolean,
    private val checked: Boolean,
    private val expanded: Boolean,
    private val label: String,
    private val elevation: Float,
    private val shape: Shape,
    private val color: Long,
    private val textStyle: TextStyle,
    private val spacing: Float,
    private val horizontalArrangement: Arrangement.Horizontal,
    private val trailingText: String,
    private val bottomPadding: Float,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards the captured arguments, together with the composer and the
     * incoming change flags, to [renderCommon].
     */
    override fun invoke(composer: Composer, changed: Int) {
        // changedFlags, changedFlags1 and defaultFlags stay fixed from construction, while changed
        // comes fresh from each invoke; both sets are passed through untouched.
        renderCommon(
          title,
          subtitle,
          onClick,
          onAction,
          modifier,
          enabled,
          selected,
          checked,
          expanded,
          label,
          elevation,
          shape,
          color,
          textStyle,
          spacing,
          horizontalArrangement,
          trailingText,
          bottomPadding,
          changedFlags,
          changedFlags1,
          defaultFlags,
          composer,
          changed
        )
    }
}
