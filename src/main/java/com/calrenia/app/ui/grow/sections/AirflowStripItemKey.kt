/*
 * Gives each lazy-list index a key from the supplied function of index and fan.
 */
package com.calrenia.app.ui.grow.sections

import com.calrenia.app.ui.grow.FanView

class AirflowStripItemKey(private val key: (Int, FanView) -> Any, private val items: List<FanView>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
