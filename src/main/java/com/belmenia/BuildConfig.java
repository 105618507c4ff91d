package com.belmenia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gssb2b.iconnectpay";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "iconnectpay";
  public static final int VERSION_CODE = 87;
  public static final String VERSION_NAME = "6.15";
}
