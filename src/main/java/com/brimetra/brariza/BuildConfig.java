package com.brimetra.brariza;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
