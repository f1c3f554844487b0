/*
 * Reacts to each session change by deciding whether the alert service runs, whether alerts must
 * switch off or ask for sign-in, and whether this phone registers for push. onSession works out
 * sign-out and restore flags against the session from the previous call, asks AlertLifecycle for
 * an action, then updates the account fields and acts through Host and the shared state flow. The
 * live account and the ended flag it records let mayKeepRegistration reject a registration that
 * finishes after the session has moved on. resetSessionHistory clears the previous-session
 * baseline.
 */
package com.calrenia.app.alerts

import com.calrenia.app.core.net.SavedSession
import com.calrenia.app.data.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AlertControl(
  private val prefs: AlertPrefs,
  private val host: Host,
  val state: MutableStateFlow<AlertUiState>,
) {
  interface Host {
    val serviceRunning: Boolean
    val appResumed: Boolean
    fun notificationsAllowed(): Boolean
    fun startService()
    fun stopService()
    fun clearAlerts()
    fun registerForSession(serverUrl: String, owner: String)
    fun forgetRegistration(serverUrls: List<String>)
    fun postSignInRequired()
    fun clearSignInRequired()
  }

  data class Account(val serverUrl: String, val userId: String, val userName: String) {
    val owner: String get() = AlertSecrets.ownerOf(userId, userName)
  }

  @Volatile var demo: Boolean = false
    private set
  @Volatile private var previous: Session? = null
  @Volatile private var restoring = false
  /**
   * The account last sent to registerForSession. Data-class equality means repeated Live sessions
   * for the same server and user register only once. It is cleared on SignInRequired and SignedOut
   * so the next sign-in registers again.
   */
  @Volatile private var checkedAccount: Account? = null
  @Volatile private var liveAccount: Account? = null
  /**
   * Set when an action other than Live or None drops the live account. With no live account,
   * mayKeepRegistration refuses only when this is set.
   */
  @Volatile private var ended = false

  fun resetSessionHistory() {
    previous = null
    restoring = false
  }

  fun liveOwner(serverUrl: String): String? {
    val live = liveAccount?.takeIf { it.serverUrl == serverUrl } ?: return null
    return live.owner
  }

  fun liveServerUrl(): String? = liveAccount?.serverUrl?.takeIf { it.isNotBlank() }

  fun mayKeepRegistration(
    serverUrl: String,
    owner: String,
    saved: SavedSession?,
  ): Boolean {
    // A saved session must still hold a credential for this server and owner. If a live account
    // exists, it must match too. Example: the live account is on server B while registering for A,
    // so the result is false.
    if (saved?.hasCredential != true || saved.serverUrl != serverUrl) return false
    if (!AlertSecrets.ownerMatches(owner, saved.userId, saved.userName)) return false
    val live = liveAccount ?: return !ended
    return live.serverUrl == serverUrl &&
      AlertSecrets.ownerMatches(owner, live.userId, live.userName)
  }

  fun onSession(
    session: Session,
    hasSavedSession: Boolean,
  ): AlertLifecycle.SessionAction {
    // Both flags are read from the old previous before it is overwritten, so they describe the
    // change from that session to this one.
    val previousSession = previous
    val explicitSignOut =
      AlertLifecycle.isExplicitSignOut(previousSession, session, hasSavedSession, restoring)
    restoring =
      AlertLifecycle.restoresSavedSession(restoring, previousSession, session, hasSavedSession)
    previous = session
    demo = session.isDemo

    val action =
      AlertLifecycle.onSession(
        session,
        hasSavedSession,
        prefs.enabled,
        prefs.signInRequired,
        explicitSignOut,
      )
    val account = Account(session.serverUrl, session.userId, session.userName)
    when (action) {
      AlertLifecycle.SessionAction.Live -> {
        liveAccount = account
        ended = false
      }
      AlertLifecycle.SessionAction.None -> {
        // None keeps the live account only while the server is unchanged.
        if (liveAccount?.serverUrl != session.serverUrl) liveAccount = null
      }
      else -> {
        liveAccount = null
        ended = true
      }
    }
    when (action) {
      AlertLifecycle.SessionAction.Live -> {
        if (prefs.signInRequired) {
          prefs.signInRequired = false
          host.clearSignInRequired()
          state.update {
            if (it.connection == AlertConnectionStatus.SignInRequired)
              it.copy(connection = AlertConnectionStatus.Off)
            else it
          }
        }
        // Alerts enabled for another server are switched off, and the method returns before any
        // service start or registration.
        if (prefs.enabled && AlertLifecycle.enabledForOtherServer(prefs.enabledServer, session.serverUrl)) {
          switchOffForOtherServer()
          return action
        }
        if (prefs.enabled) {
          // The first Live session adopts its server when none is recorded.
          if (prefs.enabledServer.isBlank()) prefs.enabledServer = session.serverUrl
          ensureRunning(host.notificationsAllowed(), hasCredential = { hasSavedSession })
          if (checkedAccount != account) {
            checkedAccount = account
            host.registerForSession(session.serverUrl, account.owner)
          }
        }
      }
      AlertLifecycle.SessionAction.None -> Unit
      AlertLifecycle.SessionAction.Stop -> stop()
      AlertLifecycle.SessionAction.SignInRequired -> {
        checkedAccount = null
        stop()
        // A notice is posted only when the app has not been resumed.
        markSignInRequired(notify = !host.appResumed)
      }
      AlertLifecycle.SessionAction.SignedOut -> {
        checkedAccount = null
        signedOut()
        // Registration data is forgotten only on an explicit sign-out, and only for the previous
        // session's server if that is not blank.
        if (explicitSignOut) host.forgetRegistration(listOfNotNull(previousSession?.serverUrl?.takeIf(String::isNotBlank)))
      }
    }
    return action
  }

  fun markSignInRequired(notify: Boolean) {
    if (!prefs.enabled) return
    // A repeat call keeps the state at SignInRequired but posts the notice only once.
    val alreadyRequired = prefs.signInRequired
    prefs.signInRequired = true
    state.update { it.copy(connection = AlertConnectionStatus.SignInRequired) }
    if (!alreadyRequired && notify) host.postSignInRequired()
  }

  fun onServiceSignInRequired() {
    markSignInRequired(notify = !host.appResumed)
  }

  fun ensureRunning(
    notificationsAllowed: Boolean,
    hasCredential: () -> Boolean,
  ): AlertLifecycle.RunDecision {
    val decision =
      AlertLifecycle.runDecision(
        prefs.enabled, prefs.signInRequired, notificationsAllowed, demo, host.serviceRunning, hasCredential,
      )
    when (decision) {
      AlertLifecycle.RunDecision.Start -> host.startService()
      AlertLifecycle.RunDecision.Stop -> host.stopService()
      AlertLifecycle.RunDecision.Keep -> Unit
    }
    return decision
  }

  private fun stop() {
    if (host.serviceRunning) host.stopService()
  }

  private fun switchOffForOtherServer() {
    prefs.enabled = false
    prefs.enabledServer = ""
    stop()
    host.clearAlerts()
    state.update {
      it.copy(
        enabled = false,
        connection = AlertConnectionStatus.Off,
        message = "Alerts are off because you signed in to another server. Switch them on to use this server.",
      )
    }
  }

  private fun signedOut() {
    // When nothing is recorded and no service runs, the method only stops. Otherwise it resets the
    // prefs and rebuilds the state, keeping notificationsBlocked and the stored keepalive.
    val hadState = prefs.enabled || prefs.lastConnectedMs > 0L || prefs.lastUrgentTs >= 0L ||
      prefs.signInRequired || host.serviceRunning
    stop()
    if (!hadState) return
    prefs.resetForSignOut()
    host.clearSignInRequired()
    host.clearAlerts()
    state.value =
      AlertUiState(notificationsBlocked = state.value.notificationsBlocked, keepalive = prefs.keepalive)
  }
}
