package com.calrenia.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.calrenia.app.core.net.HaAuth
import com.calrenia.app.core.net.HaConnection
import com.calrenia.app.core.net.TokenStore
import com.calrenia.app.data.DemoResources
import com.calrenia.app.data.RitiRepository
import java.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.robolectric.Shadows.shadowOf

/** RitiRepository as the app builds it, keeping its session in the plain preferences file [prefs]. */
internal fun testRepository(prefs: String, mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate) = RitiRepository(
    TokenStore(ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(prefs, Context.MODE_PRIVATE)),
    HaAuth(), DemoResources.classpath(), { HaConnection() }, mainDispatcher,
)

/**
 * Waits up to 15 s for [check]. Between polls the main looper's clock moves on, since the app posts
 * delayed work there, and [rule], when given, lets Compose settle.
 */
internal fun waitFor(what: String, rule: ComposeTestRule? = null, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!check()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule?.waitForIdle()
        Thread.sleep(20)
    }
}
