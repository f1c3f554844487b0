/*
 * Holds twelve values and, when called with a composer and changed value, passes them to
 * signInScreenContent19 with those two appended last.
 */
package com.calrenia.app.ui.signin

import androidx.compose.runtime.Composer

internal class SignInScreenLambda19(
    private val text0: String,
    private val onChange0: (String) -> Unit,
    private val text1: String,
    private val text2: String,
    private val size0: Int,
    private val size1: Int,
    private val flag0: Boolean,
    private val text3: String,
    private val text4: String,
    private val onClick0: () -> Unit,
    private val size2: Int,
    private val size3: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Order matters: text1 to text4 and size0 to size3 share types, so swapped arguments would
        // compile unnoticed.
        signInScreenContent19(
            text0, onChange0, text1, text2, size0, size1, flag0, text3, text4, onClick0, size2, size3, composer, changed
        )
    }
}
