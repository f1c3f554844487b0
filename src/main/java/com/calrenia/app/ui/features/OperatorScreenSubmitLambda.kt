/*
 * Wraps the operator screen's submit action as a one-argument function object. Each invoke passes
 * the given string, together with the scope, gateway and state holders captured at construction,
 * to operatorScreenSubmit and returns its result.
 */
package com.calrenia.app.ui.features

import androidx.compose.runtime.MutableState
import com.calrenia.app.data.Gateway
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class OperatorScreenSubmitLambda(private val `$scope`: CoroutineScope,
                                          private val `$input`: MutableState<String?>,
                                          private val `$error`: MutableState<String?>,
                                          private val `$waiting`: JSONObject?,
                                          private val `$gateway`: Gateway,
                                          private val `$answer`: JSONObject?,
                                          private val `$confirm`: MutableState<String?>,
                                          private val `$busy`: MutableState<Boolean>,
                                          private val `$disabled`:MutableState<Boolean>,
                                          private val `$secret`: MutableState<JSONObject?>,
                                          private val `$pending`: MutableState<String?>) : kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    override fun invoke(it: String): kotlin.Unit {
        // waiting and answer are plain values, not state holders, so an instance keeps the objects
        // it was built with; a changed waiting or answer needs a new instance.
        return operatorScreenSubmit(`$scope`, `$input`, `$error`, `$waiting`, `$gateway`, `$answer`, `$confirm`, `$busy`, `$disabled`, `$secret`, `$pending`, it)
    }
}
