package flags;

public final class StringFlag extends Flag {
    @Override
    public final Object readValue(String name) {
        String defaultVal = (String)this.defaultValue;
        return defaultVal;
    }

    /**
     * The typed parameter limits the default to a String; it is stored unchanged.
     */
    public StringFlag(String name, String defaultValue) {
        super(name, defaultValue);
    }
}
