/*
 * Builds a click action that opens the plant held by a space node.
 */
package com.calrenia.app.ui.plants

internal fun spaceNodeOpenPlant(
    node: SpaceNode,
    onOpenPlant: (String) -> Unit
): () -> Unit = { onOpenPlant(node.subject.id) }
