package flags;

import wa.t_2;

public final class BooleanFlag extends Flag {
    @Override
    public final Object readValue(String name) {
        t_2.r(null);
        Boolean defaultVal = (Boolean)this.defaultValue;
        throw null;
    }

    /**
     * The typed parameter limits the default to a Boolean; it is stored unchanged.
     */
    public BooleanFlag(String name, Boolean defaultValue) {
        super(name, defaultValue);
    }
}
