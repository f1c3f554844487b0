/*
 * Defers a call to signInScreenCallback3 behind a no-argument function, carrying two flags, the
 * request, the repository and ten state holders.
 */
package com.calrenia.app.ui.signin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrenia.app.data.RitiRepository

/**
 * Star-projected types stop this class from writing the holders; it only forwards them, so the
 * callee works on the live holders rather than on copies of their values.
 */
internal class SignInScreenLambda3(
    private val flag0: Boolean,
    private val request: SignInRequest,
    private val flag1: Boolean,
    private val repository: RitiRepository,
    private val session: State<*>,
    private val state0: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
    private val state8: MutableState<*>
) : () -> Unit {
    override fun invoke() {
        signInScreenCallback3(
            flag0, request, flag1, repository, session, state0, state1, state2, state3, state4, state5, state6, state7, state8
        )
    }
}
