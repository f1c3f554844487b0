package com.calrenia.app.data

/** Diary feature version gates. */
object DiaryFeatures {
    /**
     * OFFSITE needs a later version than CHAT_TURN and EVENT_TYPE_UPDATE.
     */
    const val OFFSITE = "3.3.6"

    const val CHAT_TURN = "3.3.3"

    /** Shares its version with [CHAT_TURN]. */
    const val EVENT_TYPE_UPDATE = "3.3.3"
}
