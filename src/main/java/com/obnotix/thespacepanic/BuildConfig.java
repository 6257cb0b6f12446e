package com.obnotix.thespacepanic;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obnotix.thespacepanic";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.34";
  public static final int VERSION_CODE = 38;
  public static final String REWARDED_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
}
