package telemetry;

/** An input format code. */
public final class Format {
    public final int format;

    public Format(int format) {
        this.format = format;
    }
}
