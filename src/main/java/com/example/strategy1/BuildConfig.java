package com.example.strategy1;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
