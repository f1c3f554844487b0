package com.calrenia.app.ui.grow

/** Default content type for list items: none. */
public object GrowItemsNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets its own content type.
     */
    override fun invoke(item: Any?): Any? = null
}
