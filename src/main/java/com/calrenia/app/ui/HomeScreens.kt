package com.calrenia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.fetchSubjectRows
import com.calrenia.app.ui.plants.kindName
import org.json.JSONObject

/**
 * A counter that goes up each time the gateway reports a change; lists that read it
 * reload when it moves.
 */
@Composable
fun rememberRefresh(gateway: Gateway): Int {
    val tick = remember { mutableIntStateOf(0) }
    // Collection restarts for a new gateway, but the count carries on rather than resetting.
    LaunchedEffect(gateway) { gateway.changes.collect { tick.intValue++ } }
    return tick.intValue
}

/** Loads every subject (plant) in the garden. */
suspend fun loadSubjects(gateway: Gateway, includeArchived: Boolean = false): List<JSONObject> =
    fetchSubjectRows(gateway, includeArchived)

/** Display label for a subject kind. */
fun kindLabel(kind: String) = kindName(kind)

/** One garden store per gateway: held by a view model when an owner is present,
 * otherwise tied to the composition and closed when it leaves. */
@Composable
fun rememberGardenStore(gateway: Gateway): GardenStore {
    val owner = LocalViewModelStoreOwner.current
    if (owner != null) {
        // The key holds one store per gateway instance, so two gateways under one owner get
        // separate stores.
        val store: GardenStoreViewModel = viewModel(
            viewModelStoreOwner = owner,
            key = "garden-${System.identityHashCode(gateway)}",
            factory = viewModelFactory { initializer { GardenStoreViewModel(gateway) } },
        )
        return store.store
    }
    // Without an owner, a new gateway gets a new store and the old one is closed as its effect is
    // disposed.
    val scope = rememberCoroutineScope()
    val store = remember(gateway) { GardenStore(gateway, scope) }
    DisposableEffect(store) { onDispose { store.close() } }
    return store
}
