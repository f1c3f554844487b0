package com.calrenia.app.alerts

/** Where an alert tap lands. */
enum class AlertTarget { Grow, Assistant }
