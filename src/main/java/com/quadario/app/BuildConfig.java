package com.quadario.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quadario.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 981846;
    public static final String VERSION_NAME = "98.18.46";
    public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
}
