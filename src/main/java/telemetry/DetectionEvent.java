package telemetry;

/** One detection: how long it took, with which options, what kind of event, and its error code. */
public final class DetectionEvent {
    public final long durationMs;
    public final Options detectorOptions;
    public final int eventType;
    public final int errorCode;

    public DetectionEvent(long durationMs, Options detectorOptions, int eventType, int errorCode) {
        this.durationMs = durationMs;
        this.detectorOptions = detectorOptions;
        this.eventType = eventType;
        this.errorCode = errorCode;
    }
}
