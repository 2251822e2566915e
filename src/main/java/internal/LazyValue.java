package internal;

/** A value that is made only when it is first asked for. */
public interface LazyValue {
    Object get();
}
