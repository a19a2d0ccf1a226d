package com.lanmeto.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.lanmeto.app";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.55.0";
    public static final int VERSION_CODE = 64;
}
