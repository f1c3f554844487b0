package com.calrenia.app.alerts

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.calrenia.app.core.net.HaAuth
import com.calrenia.app.core.net.HaConnection
import com.calrenia.app.data.DemoResources
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.stubs.HaStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

internal val app: Context get() = ApplicationProvider.getApplicationContext()

/** Clears what AlertController keeps for the process, as a fresh start of the app would have it. */
@Suppress("UNCHECKED_CAST")
internal fun resetAlerts() {
    fun field(name: String) = AlertController::class.java.getDeclaredField(name).apply { isAccessible = true }
    field("controlInstance").set(null, null)
    (field("_state").get(null) as MutableStateFlow<AlertUiState>).value = AlertUiState()
    AlertController.appResumed = false
}

/** A repository signed in to [ha] with a password, its session saved where AlertController reads it. */
internal fun signedIn(ha: HaStandIn): RitiRepository {
    val repository = RitiRepository(AlertStores.tokens(app), HaAuth(), DemoResources.classpath(), { HaConnection() }, Dispatchers.Default)
    runBlocking { check(repository.signIn(ha.url, "grower", "grow-secret") == RitiRepository.SignInResult.Success) }
    return repository
}
