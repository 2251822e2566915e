package functions;

/** The action a DisposableListener runs with itself when its registration ends. */
public interface DisposeCallback<P, R> {
    R invoke(P listener);
}
