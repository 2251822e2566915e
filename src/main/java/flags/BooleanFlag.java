/*
 * Boolean flag whose readValue ignores the name and always returns its default.
 */
package flags;

public final class BooleanFlag extends Flag {
    @Override
    public final Object readValue(String name) {
        return this.defaultValue;
    }

    public BooleanFlag(String name, Boolean defaultValue) {
        super(name, defaultValue);
    }
}
