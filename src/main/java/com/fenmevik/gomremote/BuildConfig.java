package com.fenmevik.gomremote;

public final class BuildConfig{
    public final static String FLAVOR = "global";
    public final static int VERSION_CODE = 6;
    public final static int REVISION = 31749;
    public final static String VERSION_NAME = "1.0.3";
    public final static boolean DEBUG = Boolean.parseBoolean("false");
    public final static String APPLICATION_ID = "com.fenmevik.gomremote";
    public final static String BUILD_TYPE = "release";
    public final static boolean GLOBAL = Boolean.parseBoolean("true");
}
