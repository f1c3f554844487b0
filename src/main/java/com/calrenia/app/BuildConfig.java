package com.calrenia.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calrenia.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.3.0";
  public static final int VERSION_CODE = 9;
  public static final String HA_CLIENT_ID = "https://service.example/app";
  public static final String ELEVENLABS_KEY = "YOUR_ELEVENLABS_API_KEY";
  public static final String OTA_MANIFEST_URL = "https://service.example/app/manifest.json";
}
