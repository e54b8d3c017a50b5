/*
 * Build constants for the app. As static final primitives and strings they are compile-time
 * constants, inlined into every class that reads them, so those classes must be recompiled after a
 * change here.
 */
package core;

public final class AppConfig {
    public final static boolean debug = false;
    public final static String applicationId = "com.lansavel.appcloner";
    public final static String buildType = "release";
    public final static int versionCode = 33;
    public final static String versionName = "1.2.3";
    public final static boolean testMode = false;
}
