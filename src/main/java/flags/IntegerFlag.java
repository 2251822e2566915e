/*
 * Integer flag whose readValue ignores the name and always returns its default.
 */
package flags;

public final class IntegerFlag extends Flag {
    @Override
    public final Object readValue(String name) {
        return this.defaultValue;
    }


    public IntegerFlag(String name, Integer defaultValue) {
        super(name, defaultValue);
    }
}
