package com.sylavo.app.appaconnect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.powerprobe.app.powerprobelink";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "PowerProbe_Link";
  public static final int VERSION_CODE = 28000077;
  public static final String VERSION_NAME = "1.3.0";
}
