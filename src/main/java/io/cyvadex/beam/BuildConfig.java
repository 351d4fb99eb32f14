package io.cyvadex.beam;

public final class BuildConfig {
    public static final String APPLICATION_ID = "io.cyvadex.beam";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "0.2.6";
}
