/*
 * Applies entity updates under lifecycleLock, dropping any whose epoch is not the current
 * generation; authoritative updates also release a snapshot waiter registered for that same epoch.
 */
package com.calrenia.app.core.net

import org.json.JSONObject

fun HaConnection.applyEntityUpdate(obj: JSONObject, authoritative: Boolean, epoch: Int) {
    synchronized(lifecycleLock) {
        // An epoch differing from generation marks an update from an older connection, so the
        // store is left untouched.
        if (epoch != generation.get()) return
        entityStore.apply(obj, authoritative)
        if (!authoritative) return
        val (snapshotEpoch, snapshotReady) = entitySnapshotWaiter ?: return
        if (snapshotEpoch == epoch) snapshotReady?.complete(Unit)
    }
}
