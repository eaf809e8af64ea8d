package com.norsatra.frontier;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tw.rendalia.orbis";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "orbis";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "2.1.4";
  public static final String SESSION_NAME = "Session-ORBIS";
}
