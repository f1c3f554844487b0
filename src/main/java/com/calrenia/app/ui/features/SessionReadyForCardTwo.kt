/*
 * True for a demo session or for a session whose phase is CONNECTED.
 */
package com.calrenia.app.ui.features

import com.calrenia.app.data.Phase
import com.calrenia.app.data.Session

internal val sessionReadyForCardTwo: suspend (Session) -> Boolean = { session ->
    session.isDemo || session.phase == Phase.CONNECTED
}
