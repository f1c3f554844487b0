/*
 * Holds a climate status as two strings, a strong part and detail.
 */
package com.calrenia.app.ui.grow

data class ClimateStatusView(
    val strong: String,
    val detail: String,
)
