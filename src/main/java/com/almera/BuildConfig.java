package com.almera;

@SuppressWarnings("PointlessBooleanExpression")
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.localtv";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "500.1.1";
    public static final int VERSION_CODE = 2024020209;

}
