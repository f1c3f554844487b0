/*
 * Exposes System.currentTimeMillis both as a function object and as a function-reference value.
 */
package com.calrenia.app.ui.grow

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

// Wall-clock source in milliseconds.
internal val currentTimeMillis: () -> Long = System::currentTimeMillis
