package com.cyveto.ae.KhalidiyahMall;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
