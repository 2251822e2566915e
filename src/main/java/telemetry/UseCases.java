package telemetry;

import java.util.List;

/** The use case codes of a session. */
public final class UseCases {
    public final List<Integer> useCases;

    public UseCases(List<Integer> useCases) {
        this.useCases = useCases;
    }
}
