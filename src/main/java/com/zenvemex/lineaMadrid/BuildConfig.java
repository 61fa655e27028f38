package com.zenvemex.lineaMadrid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.iam.lineaMadrid";
  public static final String BUILD_TYPE = "iam";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "2.0";
}
