/*
 * Enumerates five states: disconnected, connecting, connected, reconnecting and error.
 */
package com.calrenia.app.data

enum class Phase { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING, ERROR }
