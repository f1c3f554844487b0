package com.calrenia.app.ui.grow

/**
 * Describes one supplemental light: its labels, the switches and sensor it is wired to,
 * its icon and its timer windows.
 */
data class SupplementalLightConfig(
    val key: String,
    val title: String,
    val shortName: String,
    val timersSub: String,
    val enable: String,
    val enableLabel: String,
    val light: String,
    val power: String,
    val lightName: String,
    val icon: DeviceIcon,
    val windows: List<TimerWindowConfig>,
    val staleHonesty: Boolean
) {
    /**
     * Singular wording only for exactly one window; zero or several use the plural, e.g. "0 timed
     * windows", "3 timed windows".
     */
    val windowsText: String
        get() = if (windows.size == 1) "1 timed window" else "${windows.size} timed windows"
}
