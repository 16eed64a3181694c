package net.dranotra.android.wifi_configuration;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
