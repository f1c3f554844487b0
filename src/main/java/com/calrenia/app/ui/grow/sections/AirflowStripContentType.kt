package com.calrenia.app.ui.grow.sections

import com.calrenia.app.ui.grow.FanView

class AirflowStripContentType(private val items: List<FanView>) : (Int) -> Any? {
    /**
     * Reading items[index] means an out-of-range index still throws, although the result is always
     * null.
     */
    override fun invoke(index: Int): Any? {
        // Every fan tile shares the default (null) content type.
        items[index]
        return null
    }
}
