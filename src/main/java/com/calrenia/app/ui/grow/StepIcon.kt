/*
 * Icon choices for a stepper; StepperConfig defaults to None.
 */
package com.calrenia.app.ui.grow

enum class StepIcon { None, Sun, Moon }
