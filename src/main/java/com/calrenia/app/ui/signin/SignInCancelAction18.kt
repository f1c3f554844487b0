/*
 * Wraps a call to cancel as a no-argument function, fixing connecting and request when it is built
 * while session and startedHere stay live state holders.
 */
package com.calrenia.app.ui.signin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.data.Session

internal class SignInCancelAction18(
    private val request: SignInRequest,
    private val connecting: Boolean,
    private val repository: RitiRepository,
    private val session: State<Session>,
    private val startedHere: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        cancel(request, connecting, repository, session, startedHere)
    }
}
