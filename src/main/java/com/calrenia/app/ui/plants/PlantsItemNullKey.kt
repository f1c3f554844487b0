package com.calrenia.app.ui.plants

// Default item key: items without an explicit key get none.
internal object PlantsItemNullKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and always returns null, so no item gets a key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
