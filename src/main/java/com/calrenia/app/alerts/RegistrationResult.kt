package com.calrenia.app.alerts

/** Outcome of a mobile_app registration attempt. */
sealed class RegistrationResult {
  /** Registered; [webhookId] is kept out of [toString]. */
  data class Registered(val webhookId: String) : RegistrationResult() {
    /**
     * Masks the webhook id in logs and string output. Equality still compares the real value.
     */
    override fun toString(): String = "Registered(webhookId=***)"
  }

  /** Registration is not available. */
  data object NotAvailable : RegistrationResult()

  /** Registration failed with [message]. */
  data class Failed(val message: String) : RegistrationResult()
}
