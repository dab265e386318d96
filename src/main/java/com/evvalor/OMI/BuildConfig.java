package com.evvalor.OMI;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evvalor.OMI";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "pro";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
