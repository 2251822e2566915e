/*
 * An unchecked exception carrying a split-install error code, readable through getErrorCode and
 * shown in the message.
 */
package app.splitinstall;

/** A split-install call refused with an error code. */
public final class SplitInstallException extends RuntimeException {
    public static final int INVALID_REQUEST = -3;
    public static final int SESSION_NOT_FOUND = -4;
    public static final int MODULE_UNAVAILABLE = -2;
    public static final int INTERNAL_ERROR = -100;

    private final int errorCode;

    public SplitInstallException(int errorCode) {
        // A code of -4 gives the message "Split install error -4".
        super("Split install error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
