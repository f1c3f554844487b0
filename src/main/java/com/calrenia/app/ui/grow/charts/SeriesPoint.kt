/*
 * One sample at timestamp ts whose value may be null.
 */
package com.calrenia.app.ui.grow.charts

data class SeriesPoint(val ts: Double, val value: Double?)
