package com.calrenia.app.ui.theme

/** Status level of an indicator. */
public enum class RgIndicatorLevel {
  Ok,
  Alert,
  /**
   * Third level besides Ok and Alert.
   */
  Unknown,
}
