package flags;

import wa.t_2;

public final class FloatFlag extends Flag {
    @Override
    public final Object readValue(String name) {
        t_2.r(null);
        Float defaultVal= (Float)this.defaultValue;
        throw null;
    }

    /**
     * The typed parameter limits the default to a Float; it is stored unchanged.
     */
    public FloatFlag(String name, Float defaultValue) {
        super(name, defaultValue);
    }
}
