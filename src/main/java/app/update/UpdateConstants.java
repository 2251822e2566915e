/*
 * Shared compile-time constants; Java inlines these static final values into callers, so changing
 * one means recompiling those callers.
 */
package app.update;

public final class UpdateConstants {

    public static final String EMPTY = "";
    public static final int INVALID_RESULT_CODE = -1;

    public static final String LIBRARY_PACKAGE = "com.google.android.play.core.ktx";

    public static final String buildType = "release";
    public static final boolean debugEnabled = false;
}
