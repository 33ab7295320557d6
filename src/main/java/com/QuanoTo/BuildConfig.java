package com.QuanoTo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.fieldapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fieldapp";
  public static final int VERSION_CODE = 60600;
  public static final String VERSION_NAME = "1.6.0";
}
