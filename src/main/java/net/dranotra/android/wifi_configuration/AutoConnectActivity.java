package net.dranotra.android.wifi_configuration;
public class AutoConnectActivity extends android.app.Activity {}
