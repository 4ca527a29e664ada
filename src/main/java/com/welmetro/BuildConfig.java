package com.welmetro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
