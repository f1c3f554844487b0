/*
 * Forwards a path, destination stream and byte limit to transferNow.
 */
package com.calrenia.app.core.net

import java.io.OutputStream

internal suspend fun HaConnection.transferWithPath(
    path: String,
    destination: OutputStream,
    maxBytes: Long,
): Long = transferNow(path, destination, maxBytes)
