/*
 * Lists four confidence tones, Ok, Fair, Low and None.
 */
package com.calrenia.app.ui.grow

enum class ConfidenceTone { Ok, Fair, Low, None }
