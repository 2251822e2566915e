/*
 * Float flag whose readValue ignores the name and always returns its default.
 */
package flags;

public final class FloatFlag extends Flag {
    @Override
    public final Object readValue(String name) {
        return this.defaultValue;
    }

    public FloatFlag(String name, Float defaultValue) {
        super(name, defaultValue);
    }
}
