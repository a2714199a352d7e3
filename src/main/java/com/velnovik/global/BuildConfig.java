package com.velnovik.global;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnovik.global";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 189;
  public static final String VERSION_NAME = "2.2.2";
}
