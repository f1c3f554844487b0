package com.calrenia.app.ui.plants

/** The full hierarchy split: nested spaces first, then the unplaced rest. */
data class SpaceTree(val nodes: List<SpaceNode>, val unplaced: List<SpaceNode>)
