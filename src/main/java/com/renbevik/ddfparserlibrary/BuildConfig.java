package com.renbevik.ddfparserlibrary;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.renbevik.ddfparserlibrary";
  @Deprecated
  public static final String APPLICATION_ID = "com.renbevik.ddfparserlibrary";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "7.1";
}
