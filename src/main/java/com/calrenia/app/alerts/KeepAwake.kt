package com.calrenia.app.alerts

/**
 * Keeps the device awake for a given time until released. [None] does nothing.
 */
interface KeepAwake {
    fun hold(ms: Long)
    fun release()
    /**
     * For callers with no wake lock; both calls do nothing.
     */
    object None : KeepAwake {
        override fun hold(ms: Long) = Unit
        override fun release() = Unit
    }
}
