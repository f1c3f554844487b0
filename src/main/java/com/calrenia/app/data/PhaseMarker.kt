/*
 * Holds one growth phase that may be absent.
 */
package com.calrenia.app.data

/**
 * A null phase is allowed, and two markers are equal when their phases are equal.
 */
data class PhaseMarker(val phase: GrowthPhase?)
