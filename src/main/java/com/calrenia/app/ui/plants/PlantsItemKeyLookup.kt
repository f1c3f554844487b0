package com.calrenia.app.ui.plants

// Maps an item index to the key of the item at that index.
internal class PlantsItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> by { key(items[it]) }
