package com.velletor.gebecertnfctool;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.velletor.gebecertnfctool";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "flavorgebecert";
  public static final int VERSION_CODE = 210010008;
  public static final String VERSION_NAME = "1.0.8";
  public static final String APP_TYPE = "VELLETOR";
}
