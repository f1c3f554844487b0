/*
 * Turns a call to submit into a no-argument function, capturing the coroutine scope, six error
 * holders, the MFA step and code, the repository, the request and the form fields.
 */
package com.calrenia.app.ui.signin

import androidx.compose.runtime.MutableState
import com.calrenia.app.data.RitiRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Every field except scope, repository and request is a MutableState, so submit receives the
 * holders themselves and any value it writes into them is seen by everything else sharing those
 * holders.
 */
internal class SignInSubmitAction15(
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
    override fun invoke() {
        submit(
            scope, urlError, usernameError, passwordError, tokenError, codeError, formError, mfaStep, mfaCode, repository, request, startedHere, url, useToken, token, username, password
        )
    }
}
