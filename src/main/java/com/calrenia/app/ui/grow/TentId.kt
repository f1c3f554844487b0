package com.calrenia.app.ui.grow

/** The two tents: [key] names one in test tags and ids, [label] on its stage tab. */
enum class TentId(val key: String, val label: String) {
    Veg("veg", "Veg"),
    Bloom("bloom", "Bloom"),
}
