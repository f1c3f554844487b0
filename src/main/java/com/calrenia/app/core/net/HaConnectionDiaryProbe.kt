/*
 * Delegates to probeDiary, passing the refused subscription and epoch unchanged.
 */
package com.calrenia.app.core.net

suspend fun HaConnection.runDiaryProbe(refused: HaConnection.Subscription, epoch: Int) = probeDiary(refused, epoch)
