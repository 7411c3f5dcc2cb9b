package com.torvato.sahanarunalu.ims_androidmobileapplication;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.torvato.sahanarunalu.ims_androidmobileapplication";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.27.11";
  public static final int VERSION_CODE = 111;
}
