package com.CysaRen.cysaren;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
