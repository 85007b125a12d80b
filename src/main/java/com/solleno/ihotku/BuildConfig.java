package com.solleno.ihotku;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
