package com.calrenia.app.voice

/**
 * Messages are shown to the user as Failed text, so keep them readable.
 */
sealed class VoiceException(message: String) : Exception(message) {
    /** The recording was too short or did not stop cleanly. */
    class TooShort : VoiceException("Hold the microphone a little longer.")

    /** The key slot is empty in this build. */
    class NoKey : VoiceException("Voice features are not set up in this build.")

    /** The key exists but the service turned it away. */
    class Unauthorized : VoiceException("The voice service rejected this app's key.")

    /** The voice service is busy. */
    class RateLimited : VoiceException("The voice service is busy. Try again in a moment.")

    /** The speech quota is used up. */
    class QuotaExceeded : VoiceException("The speech quota for this app is used up.")

    /**
     * Carries a code from the service with its own message.
     */
    class Server(val code: Int, message: String) : VoiceException(message)

    /** A transport failure. */
    class Network(message: String) : VoiceException(message)

    /** A voice operation was cancelled. */
    class Cancelled : VoiceException("Cancelled")
}
