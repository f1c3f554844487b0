/*
 * Wraps onOpenPlant in a no-argument action bound to this plant's id.
 */
package com.calrenia.app.ui.plants

import com.calrenia.app.data.Subject

internal fun plantOpenAction(
    plant: Subject,
    onOpenPlant: (String) -> Unit
): () -> Unit = { onOpenPlant(plant.id) }
