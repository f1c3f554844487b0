package com.calrenia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.Gateway
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.plus

/** Holds a garden store for the view model's lifetime and closes it when cleared. */
class GardenStoreViewModel(gateway: Gateway) : ViewModel() {
    /**
     * Store work runs on the main thread and stops with viewModelScope when the model is cleared.
     */
    val store = GardenStore(gateway, viewModelScope + Dispatchers.Main)
    override fun onCleared() = store.close()
}
