package com.calrenia.app.ui.grow

/** Tone of a VPD readout relative to its target band. */
enum class VpdTone {
    /**
     * None makes no claim about the band, unlike InBand and OutOfBand.
     */
    None,
    InBand,
    OutOfBand,
}
