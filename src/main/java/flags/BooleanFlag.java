package flags;

public final class BooleanFlag extends Flag {
    @Override
    public final Object readValue(String name) {
        Boolean defaultVal = (Boolean)this.defaultValue;
        return defaultVal;
    }

    /**
     * The typed parameter limits the default to a Boolean; it is stored unchanged.
     */
    public BooleanFlag(String name, Boolean defaultValue) {
        super(name, defaultValue);
    }
}
