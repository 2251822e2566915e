/*
 * Long flag whose readValue ignores the name and always returns its default.
 */
package flags;

public final class LongFlag extends Flag {
    @Override
    public final Object readValue(String name) {
        return this.defaultValue;
    }

    public LongFlag(String name, Long defaultValue) {
        super(name, defaultValue);
    }
}
