package flags;

import wa.t_2;

public final class LongFlag extends Flag {
    @Override
    public final Object readValue(String name) {
        t_2.r(null);
        Long defaultVal = (Long)this.defaultValue;
        throw null;
    }

    /**
     * The typed parameter limits the default to a Long; it is stored unchanged.
     */
    public LongFlag(String name, Long defaultValue) {
        super(name, defaultValue);
    }
}
