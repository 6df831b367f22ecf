package com.elvarex.cloudstream3;

public final class BuildConfig {
    public static final String ANILIST_KEY = "null";
    public static final String APPLICATION_ID = "org.velderen.yingku.tv";
    public static final long BUILD_DATE = 1795132927749L;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "stable";
    public static final String MAL_KEY = "null";
    public static final String SIMKL_CLIENT_ID = "null";
    public static final String SIMKL_CLIENT_SECRET = "null";
    public static final int VERSION_CODE = 2000000;
    public static final String VERSION_NAME = "2.0.0";
}
