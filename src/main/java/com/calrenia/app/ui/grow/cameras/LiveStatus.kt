package com.calrenia.app.ui.grow.cameras

/** The user-visible meaning of one live-mode attempt. */
internal sealed interface LiveStatus {
    /**
     * Text shown for this state, or null when none should be shown.
     */
    val message: String?

    /** The live view is connecting. */
    data object Connecting : LiveStatus {
        override val message = "Connecting…"
    }

    /** Frames are arriving. */
    data object Live : LiveStatus {
        /**
         * Live is the only state without a message.
         */
        override val message: String? = null
    }

    /** The live view broke; [retrying] tells whether another attempt follows. */
    data class Interrupted(val retrying: Boolean) : LiveStatus {
        /**
         * The message is the same whether or not another attempt follows.
         */
        override val message = "Live view interrupted"
    }

    /** The live view is paused while the app is in the background. */
    data object Paused : LiveStatus {
        override val message = "Paused while the app is in the background"
    }

    /** The camera cannot be shown. */
    data object Unavailable : LiveStatus {
        override val message = "Camera unavailable"
    }
}
