package com.seltevel.app.bunnsies;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.seltevel.app.bunnsies";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1001020;
    public static final String VERSION_NAME = "1.1.20";
}
