package com.brinodex.transportica;

/**
 * Written by hand: the Maven build makes none. VERSION_NAME matches the manifest's versionName.
 */
public final class BuildConfig {
    public static final boolean DEBUG_MODE = false;
    public static final String VERSION_NAME = "2.0";
}
