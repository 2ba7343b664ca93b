package com.evmetra.sido;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evmetra.sido.bonkettle";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bonkettle";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.9.1";
  public static final boolean IS_CHINA = false;
}
