package com.tellabex.tangiangho;

/**
 * Automatic build configuration constants based on the current build variant.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.brasaro.releaseapk";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 1000008;
  public static final String VERSION_NAME = "1.0.1.0";
}
