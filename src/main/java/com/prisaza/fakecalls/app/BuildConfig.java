package com.prisaza.fakecalls.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.orvelle.jisoo";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "orvelleJisoo";
    public static final String FLAVOR_account = "orvelle";
    public static final String FLAVOR_idol = "jisoo";
    public static final String VERSION_NAME = "1.2.4";
    public static final int VERSION_CODE = 4462;
}
