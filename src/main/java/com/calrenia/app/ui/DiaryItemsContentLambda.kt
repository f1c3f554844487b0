package com.calrenia.app.ui

import androidx.compose.runtime.Composer
import com.calrenia.app.data.Gateway
import org.json.JSONObject

/**
 * Composable-shaped body: Compose supplies the Composer and an Int, which are passed through
 * unchanged after the captured values.
 */
class DiaryItemsContentLambda(
    val gateway: Gateway,
    val items: List<*>,
    val json: JSONObject,
    val onDone: () -> Any?,
    val onSelect: (Any?) -> Any?,
    val title: String,
    val subtitle: String,
    val startIndex: Int,
    val endIndex: Int
) : (Composer, Int) -> Any? {
    override fun invoke(p1: Composer, p2: Int): Any? {
        return diaryItemsContent(
            gateway,
            items,
            json,
            onDone,
            onSelect,
            title,
            subtitle,
            startIndex,
            endIndex,
            p1,
            p2
        )
    }
}
