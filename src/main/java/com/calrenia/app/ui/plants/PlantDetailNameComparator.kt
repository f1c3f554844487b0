/*
 * Orders subjects by name ignoring case, so "fern" and "Fern" compare equal.
 */
package com.calrenia.app.ui.plants

import com.calrenia.app.data.Subject

class PlantDetailNameComparator : Comparator<Subject> {

    override fun compare(a: Subject, b: Subject): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
