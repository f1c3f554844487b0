/*
 * Packages twenty-two values as a (Composer, Int) function so signInScreenContent15 can be invoked
 * later with the composer and changed value supplied by the caller.
 */
package com.calrenia.app.ui.signin

import androidx.compose.runtime.Composer

internal class SignInScreenLambda15(
    private val text0: String,
    private val onChange0: (String) -> Unit,
    private val text1: String,
    private val text2: String,
    private val onChange1: (String) -> Unit,
    private val text3: String,
    private val text4: String,
    private val onChange2: (String) -> Unit,
    private val text5: String,
    private val flag0: Boolean,
    private val onClick0: () -> Unit,
    private val flag1: Boolean,
    private val onClick1: () -> Unit,
    private val text6: String,
    private val onChange3: (String) -> Unit,
    private val text7: String,
    private val flag2: Boolean,
    private val onClick2: () -> Unit,
    private val flag3: Boolean,
    private val onClick3: () -> Unit,
    private val size0: Int,
    private val size1: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Argument order must match the callee's parameter list exactly; several neighbours share
        // a type, such as text1 and text2 or flag0 to flag3, so a swap would still compile.
        signInScreenContent15(
            text0, onChange0, text1, text2, onChange1, text3, text4, onChange2, text5, flag0, onClick0, flag1, onClick1, text6, onChange3, text7, flag2, onClick2, flag3, onClick3, size0, size1, composer, changed
        )
    }
}
