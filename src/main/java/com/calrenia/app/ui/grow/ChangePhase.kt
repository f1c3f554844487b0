/*
 * Lists the five phases a change passes through, from Staged onward.
 */
package com.calrenia.app.ui.grow

enum class ChangePhase { Staged, Sending, Awaiting, Error, Blocked }
