package com.calrenia.app.ui.grow

// Wall-clock source in milliseconds.
internal val currentTimeMillis: () -> Long = System::currentTimeMillis
