package com.belteto.share;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.belteto.share";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.2.17";
  public static final int VERSION_CODE = 26;
}
