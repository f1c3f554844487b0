/*
 * Maps each overlay screen to a route string and back. Each variant builds its route from a fixed
 * prefix plus its id, and parse reverses this by matching the prefix, returning null for any
 * unknown route.
 */
package com.calrenia.app.ui

import java.net.URLDecoder
import java.net.URLEncoder

internal sealed interface Overlay {
    val route: String
    /**
     * True only for the four variants Plant, Entry, NewEntry and PlantAssistant.
     */
    val needsDiary get() = this is Plant || this is Entry || this is NewEntry || this is PlantAssistant

    data object Settings : Overlay {
        override val route = "settings"
    }

    data object Update : Overlay {
        override val route = "update"
    }

    data class Plant(val id: String) : Overlay {
        override val route get() = "plant/$id"
    }

    /** The label, if any, follows a '|' URL-encoded. */
    data class ClimateHistory(val entityId: String, val label: String) : Overlay {
        /**
         * Example: entityId "s1" with label "Grow tent" gives "climate-history/s1|Grow+tent"; a
         * blank label adds no '|' part.
         */
        override val route
            get() = "climate-history/$entityId" +
                (if (label.isBlank()) "" else "|" + URLEncoder.encode(label, "UTF-8"))
    }

    data class Entry(val id: String) : Overlay {
        override val route get() = "entry/$id"
    }

    data class NewEntry(val subjectId: String) : Overlay {
        override val route get() = "new-entry/$subjectId"
    }

    data class PlantAssistant(val id: String) : Overlay {
        override val route get() = "plant-assistant/$id"
    }

    companion object {
        fun parse(route: String): Overlay? = when {
            route == "settings" -> Settings
            route == "update" -> Update
            // Ids are taken as they are, so a bare "plant/" yields Plant("").
            route.startsWith("plant/") -> Plant(route.removePrefix("plant/"))
            route.startsWith("entry/") -> Entry(route.removePrefix("entry/"))
            route.startsWith("new-entry/") -> NewEntry(route.removePrefix("new-entry/"))
            route.startsWith("plant-assistant/") -> PlantAssistant(route.removePrefix("plant-assistant/"))
            route.startsWith("climate-history/") -> {
                val rest = route.removePrefix("climate-history/")
                // A route without '|' takes the empty default, so the label stays empty and is not
                // decoded.
                ClimateHistory(
                    entityId = rest.substringBefore('|'),
                    label = rest.substringAfter('|', "").let { enc ->
                        if (enc.isEmpty()) "" else URLDecoder.decode(enc, "UTF-8")
                    },
                )
            }
            else -> null
        }
    }
}
