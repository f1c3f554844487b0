package com.calrenia.app.alerts

/**
 * User-selected keepalive ping and poll intervals.
 *
 * "Battery" is the default and is used for unknown values.
 */
enum class KeepaliveMode(
    val pingSeconds: Long,
    val pollSeconds: Long,
    val label: String,
) {
    Battery(pingSeconds = 150L, pollSeconds = 180L, label = "Battery"),
    Fast(pingSeconds = 30L, pollSeconds = 60L, label = "Fast");

    companion object {
        /**
         * Matches the exact enum name, case-sensitive, so null, "fast" or "" all give Battery.
         */
        fun parse(value: String?): KeepaliveMode =
            entries.firstOrNull { it.name == value } ?: Battery
    }
}
