package com.elmevik.app.fieldforce;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elmevik.app.fieldforce";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.10";
  public static final int VERSION_CODE = 1021004;
}
