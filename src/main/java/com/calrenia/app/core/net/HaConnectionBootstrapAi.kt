/*
 * Runs the bootstrap read for an epoch by delegating to readBootstrapAi.
 */
package com.calrenia.app.core.net

suspend fun HaConnection.runBootstrapAi(epoch: Int) = readBootstrapAi(epoch)
