package com.lorranix.android.lib;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lorranix.android.sampleagent";
    public static final boolean enableCrashlytics = false;
}
