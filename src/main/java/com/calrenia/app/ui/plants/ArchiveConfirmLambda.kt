/*
 * Wraps a fixed set of archive arguments in an object that implements Function0, so whatever holds
 * it can later run confirmArchive without supplying anything.
 */
package com.calrenia.app.ui.plants

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.Gateway
import kotlinx.coroutines.CoroutineScope

/**
 * Binds the values confirmArchive needs so a click can run it with no arguments.
 */
class ArchiveConfirmLambda(
    val scope: CoroutineScope,
    val archive: MutableState<Boolean>,
    val gateway: Gateway,
    val id: String,
    val restoring: Boolean,
    val store: GardenStore,
    val noun: String,
    val retry: MutableIntState,
    val error: MutableState<String?>
) : Function0<Any?> {
    override fun invoke(): Any? {
        // The nine fields are passed by position in declaration order, so the constructor and
        // confirmArchive's parameters must stay in step; its result is returned unchanged.
        return confirmArchive(
            scope,
            archive,
            gateway,
            id,
            restoring,
            store,
            noun,
            retry,
            error
        )
    }
}
