/*
 * Lists the four values RoomEstimatorView.source can take; only Measured makes its measured
 * property true.
 */
package com.calrenia.app.ui.grow

enum class RoomSource { Measured, Estimated, Mixed, Unknown }
