package flags;

public final class FloatFlag extends Flag {
    @Override
    public final Object readValue(String name) {
        Float defaultVal= (Float)this.defaultValue;
        return defaultVal;
    }

    /**
     * The typed parameter limits the default to a Float; it is stored unchanged.
     */
    public FloatFlag(String name, Float defaultValue) {
        super(name, defaultValue);
    }
}
