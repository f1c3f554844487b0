package com.calrenia.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calrenia.app.alerts.AlertController
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.ui.SessionViewModelStores
import com.calrenia.app.update.UpdateManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** Shell state shared with the UI: pending open targets, startup readiness and update checks. */
class RitiModel(application: Application) : AndroidViewModel(application) {
    val repository = RitiRepository(application)
    val updateManager = UpdateManager(application.applicationContext, OkHttpClient())
    val sessionStores = SessionViewModelStores()

    private val _openTarget = MutableStateFlow<String?>(null)
    val openTarget: StateFlow<String?> = _openTarget.asStateFlow()
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    private var autoCheck: Job? = null

    init {
        viewModelScope.launch {
            try {
                repository.openStore()
                // A child coroutine, so collecting never blocks the restore below; it starts after
                // the store opens and before restore, so the restored session is seen.
                launch {
                    repository.session.collect { AlertController.onSession(getApplication(), it, repository.hasSavedSession) }
                }
                if (repository.hasSavedSession) repository.restoreSession()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Startup failed; the shell still becomes ready below.
            } finally {
                // Ready whether or not startup succeeded.
                _ready.value = true
            }
        }
        // Kept so checkForUpdatesIfDue won't start a second check while this one runs.
        autoCheck = checkForUpdates(force = false)
    }

    /** Keeps a non-blank target until [openHandled] clears it. */
    fun requestOpen(target: String?) {
        // A null or blank target never replaces or clears a pending one.
        if (!target.isNullOrBlank()) _openTarget.value = target
    }

    fun openHandled() {
        _openTarget.value = null
    }

    /** Runs an update check in the model's scope; failures other than cancellation are ignored. */
    fun checkForUpdates(force: Boolean = true): Job = viewModelScope.launch {
        try {
            updateManager.check(force)
        } catch (e: CancellationException) {
            // Rethrown so cancellation still ends the coroutine instead of being swallowed by the
            // catch below.
            throw e
        } catch (e: Exception) {
            // Ignored.
        }
    }

    /** Starts an automatic check when one is due, unless a previous one is still running. */
    fun checkForUpdatesIfDue() {
        if (autoCheck?.isActive == true) return
        if (updateManager.shouldAutoCheck()) autoCheck = checkForUpdates(force = false)
    }

    override fun onCleared() {
        AlertController.onSessionSourceClosed(getApplication())
        sessionStores.clear()
        repository.close()
        updateManager.close()
    }
}
