package com.calrenia.app.alerts

import android.content.Context
import android.os.PowerManager

/** Android [KeepAwake]: a PARTIAL wake lock, reference-counting off, capped. */
class WakeLockKeepAwake(context: Context, tag: String = "calrenia:alerts") : KeepAwake {
  /**
   * Any failure here leaves the lock null, and hold and release then do nothing.
   */
  private val lock: PowerManager.WakeLock? =
    runCatching {
      // With counting off, repeated holds don't stack and one release frees the lock.
      context.applicationContext.getSystemService(PowerManager::class.java)?.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        tag,
      )?.apply { setReferenceCounted(false) }
    }.getOrNull()

  override fun hold(ms: Long) {
    // Clamped to 1–60 s. For example, 0 becomes 1000 and 120000 becomes 60000.
    runCatching {
      // Acquired with a capped timeout, so a missed release cannot hold the lock indefinitely.
      lock?.acquire(ms.coerceIn(1_000L, MAX_HOLD_MS))
    }
  }

  override fun release() {
    runCatching {
      val held = lock ?: return
      if (held.isHeld) held.release()
    }
  }

  companion object {
    const val MAX_HOLD_MS = 60_000L
  }
}
