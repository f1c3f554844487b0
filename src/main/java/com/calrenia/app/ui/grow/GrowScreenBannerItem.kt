/*
 * Wraps a banner composable as a lazy-list item; the item scope is ignored and the banner is
 * invoked as-is.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GrowScreenBannerItem(
    private val banner: @Composable () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        banner.invoke()
    }
}
