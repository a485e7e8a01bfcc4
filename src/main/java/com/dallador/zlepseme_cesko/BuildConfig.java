package com.dallador.zlepseme_cesko;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dallador.zlepseme_cesko";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zlepseme_cesko";
  public static final int VERSION_CODE = 191;
  public static final String VERSION_NAME = "4.3.6";
}
