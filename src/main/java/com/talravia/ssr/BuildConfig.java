package com.talravia.ssr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talravia.ssr";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 308;
  public static final String VERSION_NAME = "70.0.1";
}
