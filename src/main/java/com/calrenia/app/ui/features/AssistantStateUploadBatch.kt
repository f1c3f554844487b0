package com.calrenia.app.ui.features

import com.calrenia.app.ui.plainError

import java.util.concurrent.CancellationException

import org.json.JSONObject

// Runs each upload in turn. If the composer has been reset and the user is no longer in
// the upload's conversation, results are parked under the conversation captured by owner.
internal suspend fun AssistantState.uploadBatch(
    blocks: List<suspend () -> JSONObject>,
    owner: AssistantState.ComposerUpload,
) {
    try {
        for (block in blocks) {
            try {
                val attachment = block()
                val conversationId = owner.conversationId
                // Parks only when both hold: the composer was reset and the user is elsewhere.
                // Otherwise the file joins the visible composer.
                if (owner.epoch != composerEpoch && conversationId != id) {
                    val known = parkedAttachments[conversationId].orEmpty()
                    parkedAttachments = parkedAttachments + (conversationId to (known + attachment))
                } else {
                    attachments = attachments + attachment
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (owner.epoch != composerEpoch && owner.conversationId != id) {
                    // The user has left this composer, so report the failure on the list.
                    setListNote(
                        ("An upload for a conversation you left did not finish. " +
                            e.plainError("").replace('\n', ' ')).trim()
                    )
                    // The remaining uploads still run after a failure.
                    continue
                }
                setError(e.plainError("Could not upload the file."))
            }
        }
    } finally {
        // Release strictly by captured key and token.
        if (activeUploads[owner.conversationId] === owner) activeUploads.remove(owner.conversationId)
        // A parked batch has no composer to mark finished, so it only drains follow-ups.
        if (owner.epoch != composerEpoch && owner.conversationId != id) {
            drainFollowup()
        } else {
            uploadFinished()
        }
    }
}
