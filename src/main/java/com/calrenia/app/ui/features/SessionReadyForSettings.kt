/*
 * True for a demo session or for a session in the CONNECTED phase.
 */
package com.calrenia.app.ui.features

import com.calrenia.app.data.Phase
import com.calrenia.app.data.Session

internal val sessionReadyForSettings: suspend (Session) -> Boolean = { session ->
    session.isDemo || session.phase == Phase.CONNECTED
}
