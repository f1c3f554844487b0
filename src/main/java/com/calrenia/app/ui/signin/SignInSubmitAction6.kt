/*
 * Binds submit to a fixed set of captured values so it can be handed around as a no-argument
 * callback, reaching the form through shared MutableState holders rather than copied values.
 */
package com.calrenia.app.ui.signin

import androidx.compose.runtime.MutableState
import com.calrenia.app.data.RitiRepository
import kotlinx.coroutines.CoroutineScope

internal class SignInSubmitAction6(
    private val scope: CoroutineScope,
    private val urlError: MutableState<String>,
    private val usernameError: MutableState<String>,
    private val passwordError: MutableState<String>,
    private val tokenError: MutableState<String>,
    private val codeError: MutableState<String>,
    private val formError: MutableState<String>,
    private val mfaStep: MutableState<Boolean>,
    private val mfaCode: MutableState<String>,
    private val repository: RitiRepository,
    private val request: SignInRequest,
    private val startedHere: MutableState<Boolean>,
    private val url: MutableState<String>,
    private val useToken: MutableState<Boolean>,
    private val token: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>
) : () -> Unit {
    /**
     * Each call forwards the same captured holders, so repeated invocations see whatever the
     * holders contain at that moment rather than the values present when this object was built.
     */
    override fun invoke() {
        submit(
            scope, urlError, usernameError, passwordError, tokenError, codeError, formError, mfaStep, mfaCode, repository, request, startedHere, url, useToken, token, username, password
        )
    }
}
