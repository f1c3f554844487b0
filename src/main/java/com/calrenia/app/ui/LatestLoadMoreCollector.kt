/*
 * For each true value collected, calls the load-more function the state holds at that moment;
 * false values do nothing.
 */
package com.calrenia.app.ui

import androidx.compose.runtime.State

import kotlin.reflect.KFunction

import kotlinx.coroutines.flow.FlowCollector

internal class LatestLoadMoreCollector(
    private val latestLoadMore: State<KFunction<Unit>>
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    if (value) {
          (latestLoadMore.value as () -> Unit).invoke()
        }
  }
}
