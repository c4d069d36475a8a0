package com.zenlerix.manager;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
