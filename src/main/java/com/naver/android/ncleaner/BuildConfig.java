package com.naver.android.ncleaner;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
