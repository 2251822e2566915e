package internal;

/** Supplies one value of the component's graph. */
public interface ValueProvider {
    Object get();
}
