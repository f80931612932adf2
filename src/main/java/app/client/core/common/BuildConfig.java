package app.client.core.common;

public final class BuildConfig {
    /** Matches android:versionCode in the manifest. */
    public static final int VERSION_CODE = 1;
}
