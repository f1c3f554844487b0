/*
 * Enumerates three growth phases: seedling, vegetative and bloom, in declaration order.
 */
package com.calrenia.app.data

enum class GrowthPhase { SEEDLING, VEGETATIVE, BLOOM }
