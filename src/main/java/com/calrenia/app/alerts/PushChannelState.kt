package com.calrenia.app.alerts

/** Lifecycle of the Home Assistant mobile_app push channel. */
enum class PushChannelState { NotRegistered, Registered, Active, NotAvailable, Removed }
