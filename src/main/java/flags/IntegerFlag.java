package flags;

public final class IntegerFlag extends Flag {
    @Override
    public final Object readValue(String name) {
        Integer defaultVal = (Integer)this.defaultValue;
        return defaultVal;
    }


    /**
     * The typed parameter limits the default to an Integer; it is stored unchanged.
     */
    public IntegerFlag(String name, Integer defaultValue) {
        super(name, defaultValue);
    }
}
