package com.calrenia.app.ui.plants

// Maps an item index to the content type of the item at that index.
internal class PlantsItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> by { contentType(items[it]) }
