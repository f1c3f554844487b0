/*
 * Bundles one upload's name, MIME type, optional size, stream opener and event and subject ids,
 * and hands them unchanged to the connection's uploadNow when invoked.
 */
package com.calrenia.app.core.net

import org.json.JSONObject
import java.io.InputStream

internal class UploadFromLambda(
    private val connection: HaConnection,
    private val name: String,
    private val mime: String,
    private val size: Long?,
    private val openInput: () -> InputStream,
    private val eventId: String,
    private val subjectId: String,
) {
    /**
     * openInput is passed along uncalled, so this class never opens the stream itself.
     */
    suspend operator fun invoke(): JSONObject = connection.uploadNow(
        name = name,
        mime = mime,
        size = size,
        openInput = openInput,
        eventId = eventId,
        subjectId = subjectId,
    )
}
