package internal;

/** Wraps a provider so that its value is computed once and then shared. */
public final class Memoization implements ValueProvider {
    private static final Object UNSET = new Object();
    private final ValueProvider provider;
    private volatile Object value = UNSET;

    private Memoization(ValueProvider provider) {
        this.provider = provider;
    }

    public static ValueProvider memoize(ValueProvider provider) {
        return provider instanceof Memoization ? provider : new Memoization(provider);
    }

    @Override
    public Object get() {
        Object result = value;
        if (result == UNSET) {
            synchronized (this) {
                result = value;
                if (result == UNSET) {
                    value = result = provider.get();
                }
            }
        }
        return result;
    }
}
