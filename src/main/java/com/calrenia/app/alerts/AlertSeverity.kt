/*
 * Gives each alert one of two severity levels, with no other data.
 */
package com.calrenia.app.alerts

enum class AlertSeverity { Urgent, Info }
