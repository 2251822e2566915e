package flags;

import wa.t_2;

public final class IntegerFlag extends Flag {
    @Override
    public final Object readValue(String name) {
        t_2.r(null);
        Integer defaultVal = (Integer)this.defaultValue;
        throw null;
    }


    /**
     * The typed parameter limits the default to an Integer; it is stored unchanged.
     */
    public IntegerFlag(String name, Integer defaultValue) {
        super(name, defaultValue);
    }
}
