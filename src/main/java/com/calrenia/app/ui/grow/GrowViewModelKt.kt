@file:JvmName("GrowViewModelKt")

package com.calrenia.app.ui.grow

import com.calrenia.app.data.Phase
import com.calrenia.app.data.Session

/**
 * Whether grow commands may be sent: in demo mode or in the connected phase, and never while the
 * session is reopening.
 */
val Session.growWritesAllowed: Boolean
    get() = (isDemo || phase == Phase.CONNECTED) && !reopening
