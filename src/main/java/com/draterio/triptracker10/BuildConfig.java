package com.draterio.triptracker10;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.draterio.triptracker10";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "postLollipop";
  public final static int VERSION_CODE = 9;
  public final static String VERSION_NAME = "1.0.7";
}
