package ru.rl.android.spkey;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
