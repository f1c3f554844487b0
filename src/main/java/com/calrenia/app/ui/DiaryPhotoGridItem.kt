/*
 * Draws one cell of a lazy photo grid. The entry at the index becomes a PhotoTile inside a Box
 * aligned to the top start, and the Box carries the grid's item animation modifier.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calrenia.app.data.Gateway
import org.json.JSONObject

internal class DiaryPhotoGridItem(private val items: List<JSONObject>, private val gateway: Gateway, private val openEntry: (JSONObject) -> Unit) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // The tile's callback passes this same entry object to openEntry.
        Box(with(scope) { Modifier.animateItem() }, contentAlignment = Alignment.TopStart) { PhotoTile(gateway, item) { openEntry(item) } }
    }
}
