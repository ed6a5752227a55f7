package com.calvanor.calvanor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.calvanor.calvanor";
  public static final String BUILD_TYPE = "release";
  public static final String ENVIRONMENT = "PRODUCTION";
  public static final int VERSION_CODE = 1772;
  public static final String VERSION_NAME = "7.0.7";
  public static final String INFRA = "";
}
