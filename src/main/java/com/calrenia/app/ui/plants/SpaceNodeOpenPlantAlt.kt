/*
 * Like spaceNodeOpenPlant, it opens the node's subject by id.
 */
package com.calrenia.app.ui.plants

internal fun spaceNodeOpenPlantAlt(
    node: SpaceNode,
    onOpenPlant: (String) -> Unit
): () -> Unit = { onOpenPlant(node.subject.id) }
