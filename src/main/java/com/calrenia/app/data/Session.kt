package com.calrenia.app.data

/** Connection state. */
data class Session(
    val phase: Phase = Phase.DISCONNECTED,
    val serverUrl: String = "",
    val version: String = "",
    val userName: String = "",
    val userId: String = "",
    val error: String? = null,
    val isDemo: Boolean = false,
    val hasConnected: Boolean = false,
    val isAdmin: Boolean = false,
    val diaryAvailable: Boolean = false,
    val needsSignIn: Boolean = false,
    val haVersion: String = "",
    val reopening: Boolean = false,
)
