package com.calrenia.app.alerts

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.calrenia.app.core.net.HaAuth
import com.calrenia.app.core.net.HaConnection
import com.calrenia.app.data.DemoResources
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.stubs.HaStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

internal val app: Context get() = ApplicationProvider.getApplicationContext()

/** Clears what AlertController, AlertStores and AndroidViewModelFactory keep for the process, as a fresh start of the app would have it. */
@Suppress("UNCHECKED_CAST")
internal fun resetAlerts() {
    fun field(owner: Any, name: String) = owner::class.java.getDeclaredField(name).apply { isAccessible = true }
    // work still pending from an earlier test would reach the stores with that test's context
    (field(AlertController, "scope").get(null) as CoroutineScope).coroutineContext.job.cancelChildren()
    listOf("controlInstance", "queuedRegistration").forEach { field(AlertController, it).set(null, null) }
    listOf("registeringNow", "enableRequested").forEach { field(AlertController, it).set(null, false) }
    (field(AlertController, "failedAttempts").get(null) as HashMap<String, Long>).clear()
    (field(AlertController, "_state").get(null) as MutableStateFlow<AlertUiState>).value = AlertUiState()
    AlertController.appResumed = false
    // AndroidViewModelFactory keeps the first Application it saw for the JVM, so RitiModel would get an earlier test's
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    listOf("tokenStore", "tokenFile", "alertSecrets").forEach { field(AlertStores, it).set(null, null) }
}

/** A repository signed in to [ha] with a password, its session saved where AlertController reads it. */
internal fun signedIn(ha: HaStandIn): RitiRepository {
    val repository = RitiRepository(AlertStores.tokens(app), HaAuth(), DemoResources.classpath(), { HaConnection() }, Dispatchers.Default)
    runBlocking { check(repository.signIn(ha.url, "grower", "grow-secret") == RitiRepository.SignInResult.Success) }
    return repository
}
