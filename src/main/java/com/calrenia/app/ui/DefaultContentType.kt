package com.calrenia.app.ui

/**
 * Default content-type provider of the inlined grid `items`: every item has no content type.
 */
object DefaultContentType : Function1<Any?, Any?> {
  /**
   * Null for every item, so no item gets its own content type.
   */
  override fun invoke(_item: Any?): Any? = null
}
