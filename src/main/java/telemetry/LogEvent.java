package telemetry;

import java.util.List;

/** Counted events of one key and the inference durations seen for them. */
public final class LogEvent {
    public final int logEventKey;
    public final long eventCount;
    public final List<Long> inferenceDurationStats;

    public LogEvent(int logEventKey, long eventCount, List<Long> inferenceDurationStats) {
        this.logEventKey = logEventKey;
        this.eventCount = eventCount;
        this.inferenceDurationStats = inferenceDurationStats;
    }
}
