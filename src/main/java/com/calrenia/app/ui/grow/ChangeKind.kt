/*
 * Lists the three kinds of change: toggle, number and time.
 */
package com.calrenia.app.ui.grow

enum class ChangeKind { Toggle, Number, Time }
