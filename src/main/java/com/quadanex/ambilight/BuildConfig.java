package com.quadanex.ambilight;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
