package telemetry;

import androidx.annotation.Nullable;

/**
 * equals and hashCode are overridden as a pair, which hash-based collections rely on.
 */
public final class ValueHolder {
    @Override
    public final boolean equals(@Nullable Object obj) {
        // No state: every ValueHolder equals every other.
        return obj instanceof ValueHolder;
    }

    @Override
    public final int hashCode() {
        return 0;
    }
}
