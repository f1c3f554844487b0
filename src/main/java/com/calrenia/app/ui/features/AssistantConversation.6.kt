package com.calrenia.app.ui.features
