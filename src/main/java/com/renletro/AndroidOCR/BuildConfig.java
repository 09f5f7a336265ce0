package com.renletro.AndroidOCR;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
