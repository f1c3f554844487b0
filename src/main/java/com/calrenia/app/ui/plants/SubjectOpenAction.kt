/*
 * Builds a no-argument action that opens the given subject by id.
 */
package com.calrenia.app.ui.plants

import com.calrenia.app.data.Subject

internal fun subjectOpenAction(
    subject: Subject,
    onOpenPlant: (String) -> Unit
): () -> Unit = { onOpenPlant(subject.id) }
