package com.cymevio.android;

/**
 * Build-time configuration constants for the application.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.cymevio.android";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.1";
    public static final String AUDITOR_RECIPIENT = "support@app.example";
    public static final boolean AUDITOR_RECIPIENT_LOCKED = false;
}
