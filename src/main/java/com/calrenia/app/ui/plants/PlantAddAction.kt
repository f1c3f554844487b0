/*
 * Builds a no-argument click action that passes this plant's id to add.
 */
package com.calrenia.app.ui.plants

import com.calrenia.app.data.Subject

internal fun plantAddAction(
    plant: Subject,
    add: (String) -> Unit
): () -> Unit = { add(plant.id) }
