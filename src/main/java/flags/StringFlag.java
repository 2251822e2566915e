/*
 * String flag whose readValue ignores the name and always returns its default.
 */
package flags;

public final class StringFlag extends Flag {
    @Override
    public final Object readValue(String name) {
        return this.defaultValue;
    }

    public StringFlag(String name, String defaultValue) {
        super(name, defaultValue);
    }
}
