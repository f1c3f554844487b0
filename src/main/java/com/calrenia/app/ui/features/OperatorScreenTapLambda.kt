/*
 * Wraps the operator screen's tap action as a no-argument function object. It forwards the
 * captured scope, gateway, state holders and fixed waiting and answer objects to operatorScreenTap
 * on every call.
 */
package com.calrenia.app.ui.features

import androidx.compose.runtime.MutableState
import com.calrenia.app.data.Gateway
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class OperatorScreenTapLambda(private val `$scope`: CoroutineScope,
                                       private val `$input`: MutableState<String?>,
                                       private val `$error`: MutableState<String?>,
                                       private val `$waiting`: JSONObject?,
                                       private val `$answer`: JSONObject?,
                                       private val `$gateway`: Gateway,
                                       private val `$confirm`: MutableState<String?>,
                                       private val `$busy`: MutableState<Boolean>,
                                       private val `$disabled`: MutableState<Boolean>,
                                       private val `$secret`: MutableState<JSONObject?>,
                                       private val `$pending`: MutableState<String?>) : Function0<kotlin.Unit> {
    override fun invoke(): kotlin.Unit {
        // The argument order differs from the submit wrapper: here answer comes before gateway,
        // matching this constructor, so argument lists cannot be copied between the two classes
        // unchanged.
        return operatorScreenTap(`$scope`, `$input`, `$error`, `$waiting`, `$answer`, `$gateway`, `$confirm`, `$busy`, `$disabled`, `$secret`, `$pending`)
    }
}
