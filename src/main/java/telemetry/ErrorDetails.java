/*
 * Holds a single integer error code fixed at construction.
 */
package telemetry;

/** An error code. */
public final class ErrorDetails {
    public final int errorCode;

    public ErrorDetails(int errorCode) {
        this.errorCode = errorCode;
    }
}
