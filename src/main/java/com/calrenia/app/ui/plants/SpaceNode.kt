package com.calrenia.app.ui.plants

import com.calrenia.app.data.Subject

/** One indented row of the hierarchy. */
data class SpaceNode(val subject: Subject, val depth: Int)
