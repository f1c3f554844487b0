/*
 * Holds a name and a MIME type string as one immutable value.
 */
package com.calrenia.app.ui

data class SaveTarget(val name: String, val mime: String)
