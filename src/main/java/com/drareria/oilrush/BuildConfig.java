package com.drareria.oilrush;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
