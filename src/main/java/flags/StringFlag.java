package flags;

import wa.t_2;

public final class StringFlag extends Flag {
    @Override
    public final Object readValue(String name) {
        t_2.r(null);
        String defaultVal = (String)this.defaultValue;
        throw null;
    }

    /**
     * The typed parameter limits the default to a String; it is stored unchanged.
     */
    public StringFlag(String name, String defaultValue) {
        super(name, defaultValue);
    }
}
