package com.calrenia.app.ui.grow

/**
 * Display format of a number parameter and its unit suffix.
 */
enum class NumberFormat(val unit: String) {
    Kpa("kPa"),
    /**
     * Same kPa suffix as Kpa; the two are distinct constants.
     */
    KpaBuffer("kPa"),
    PercentRh("%RH"),
    Seconds("s"),
    Celsius1("°C"),
    Plain1("") ,
    Integer(""),
}
