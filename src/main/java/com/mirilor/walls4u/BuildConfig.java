package com.mirilor.walls4u;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.mirilor.walls4u";
}
