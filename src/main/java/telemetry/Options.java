package telemetry;

import java.util.List;

/** A detector's option codes and the error met applying them. */
public final class Options {
    public final List<Integer> options;
    public final int errorCode;

    public Options(List<Integer> options, int errorCode) {
        this.options = options;
        this.errorCode = errorCode;
    }
}
