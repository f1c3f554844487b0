package com.calrenia.app.ui.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label content for the "Discard" text button.
internal object RgDiscardLabel {
  /**
   * A single shared instance held in an object, so every use gets the same lambda.
   */
  internal val content: @Composable RowScope.() -> Unit = {
    Text(text="Discard",
      style=RgType.uiButton)
  }
}
