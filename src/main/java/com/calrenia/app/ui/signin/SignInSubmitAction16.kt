/*
 * Turns a call to submit into a no-argument function, capturing the scope, the repository, the
 * request and the MutableState holders for the form, its errors and the MFA step.
 */
package com.calrenia.app.ui.signin

import androidx.compose.runtime.MutableState
import com.calrenia.app.data.RitiRepository
import kotlinx.coroutines.CoroutineScope

internal class SignInSubmitAction16(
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
        // Arguments follow the field order; eleven of them are MutableState<String>, including all
        // six error holders and the url, token, username, password and mfaCode fields, so a
        // swapped pair would compile and silently mix up fields.
        submit(
            scope, urlError, usernameError, passwordError, tokenError, codeError, formError, mfaStep, mfaCode, repository, request, startedHere, url, useToken, token, username, password
        )
    }
}
