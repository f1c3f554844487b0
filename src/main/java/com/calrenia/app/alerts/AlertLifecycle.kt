package com.calrenia.app.alerts

import com.calrenia.app.data.Phase
import com.calrenia.app.data.Session

/** Small lifecycle decisions for the background alert monitor. */
object AlertLifecycle {
    enum class RegisterReason { User, Enable, Session }
    enum class RunDecision { Start, Stop, Keep }
    enum class SessionAction { None, Stop, SignInRequired, SignedOut, Live }

    /**
     * The background-run predicate: enabled, no sign-in required, notification
     * access granted, a credential present and not a demo session.
     */
    fun mayRun(
        enabled: Boolean,
        signInRequired: Boolean,
        notificationsAllowed: Boolean,
        hasCredential: Boolean,
        demo: Boolean = false,
    ): Boolean = enabled && !signInRequired && notificationsAllowed && hasCredential && !demo

    fun onSession(
        session: Session,
        hasSavedSession: Boolean,
        enabled: Boolean,
        signInRequired: Boolean,
        explicitSignOut: Boolean = false,
    ): SessionAction = when {
        session.isDemo -> SessionAction.Stop
        explicitSignOut -> SessionAction.SignedOut
        // A needed sign-in is checked before the disconnected/error phases below,
        // so it is never read as a sign-out.
        session.needsSignIn -> if (enabled) SessionAction.SignInRequired else SessionAction.Stop
        // Without a saved session, a disconnected or failed session counts as signed out.
        !hasSavedSession && (session.phase == Phase.DISCONNECTED || session.phase == Phase.ERROR) ->
            if (enabled && signInRequired) SessionAction.Stop else SessionAction.SignedOut
        session.phase == Phase.CONNECTED -> SessionAction.Live
        else -> SessionAction.None
    }

    /**
     * Distinguish "the user intentionally signed out" from a saved session
     * that has merely been lost before it ever connected.
     */
    fun isExplicitSignOut(
        previous: Session?,
        session: Session,
        hasSavedSession: Boolean,
        previousRestoresSaved: Boolean = false,
    ): Boolean {
        if (previous == null || previous.isDemo || previous == Session()) return false
        // A session waiting for sign-in, a non-blank current session or a
        // saved session is not a sign-out.
        if (previous.needsSignIn || session != Session() || hasSavedSession) return false
        return previous.phase == Phase.CONNECTED || previous.hasConnected || previousRestoresSaved
    }

    /** Whether the monitor is still waiting for the saved session to be restored. */
    fun restoresSavedSession(
        wasRestoring: Boolean,
        previous: Session?,
        session: Session,
        hasSavedSession: Boolean,
    ): Boolean {
        if (session.isDemo || session.needsSignIn) return false
        // A blank session, or one with no predecessor, is ambiguous; the saved
        // session state decides.
        if (session == Session() || previous == null) return hasSavedSession
        return wasRestoring
    }

    /**
     * Resolve the background-monitor intent in one place. `Keep` leaves a
     * running monitor running and a stopped one stopped.
     */
    fun runDecision(
        enabled: Boolean,
        signInRequired: Boolean,
        notificationsAllowed: Boolean,
        demo: Boolean,
        running: Boolean,
        hasCredential: () -> Boolean,
    ): RunDecision = when {
        // The credential is only checked once every other gate passes.
        !mayRun(enabled, signInRequired, notificationsAllowed, true, demo) ->
            if (running) RunDecision.Stop else RunDecision.Keep
        running -> RunDecision.Keep
        hasCredential() -> RunDecision.Start
        else -> RunDecision.Keep
    }

    /**
     * Whether an authenticated Home Assistant session must register or repair
     * the webhook for the server being connected.
     */
    fun needsRegistration(
        reason: RegisterReason,
        serverUrl: String,
        hasWebhook: Boolean,
        removedServer: String,
        unavailableServer: String,
    ): Boolean = when {
        serverUrl.isBlank() -> false
        else -> {
            val removedCurrent = removedServer == serverUrl
            when (reason) {
                RegisterReason.User -> true
                // An existing webhook is kept unless this server was marked removed.
                RegisterReason.Enable -> !(hasWebhook && !removedCurrent)
                // Repair only a missing webhook, and not for a server marked
                // removed or already found unavailable.
                RegisterReason.Session -> !hasWebhook && !removedCurrent && unavailableServer != serverUrl
            }
        }
    }

    /**
     * Has the saved monitor been configured for a different Home Assistant than
     * the one of the current session?
     */
    fun enabledForOtherServer(enabledServer: String, sessionServer: String): Boolean =
        enabledServer.isNotBlank() && sessionServer.isNotBlank() &&
            enabledServer.trimEnd('/') != sessionServer.trimEnd('/')

    /** Whether a stored webhook belonging to another owner must be forgotten. */
    fun forgetsStoredWebhook(storedOwner: String?, owner: String): Boolean =
        storedOwner != null && owner.isNotBlank() && storedOwner != owner
}
