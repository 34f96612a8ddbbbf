package com.ixviria.messenger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixviria.messenger";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.0.4";
  // The backend and the release feed: the stand-ins from stubs/ on this machine.
  public static final String SERVER_URL = "http://127.0.0.1:54321";
  public static final String SERVER_KEY = "vova-local-anon-key";
  public static final String RELEASE_URL = "https://127.0.0.1:54322/storage/v1/object/public/messenger-android/";
}
