/*
 * Holds an asynchronous outcome that is set once, through the package-private complete that
 * PendingTaskSource calls, and passes it to listeners. State is guarded by the task's own monitor.
 * Listeners always run outside that monitor: on the completing thread, or on the adding thread if
 * the task is already done.
 */
package tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The result of an asynchronous call: a result or an exception once complete. */
public final class PendingTask<T> {
    private final List<Consumer<PendingTask<T>>> listeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized T getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not complete");
        }
        if (exception != null) {
            // A failed task wraps its exception in the thrown error instead of returning null.
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    /** Runs the listener when the task completes, or now if it already has. */
    public PendingTask<T> addOnCompleteListener(Consumer<PendingTask<T>> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        listener.accept(this);
        return this;
    }

    void complete(T result, Exception exception) {
        List<Consumer<PendingTask<T>>> toNotify;
        synchronized (this) {
            // Only the first completion counts; later results or exceptions are dropped.
            if (complete) {
                return;
            }
            complete = true;
            this.result = result;
            this.exception = exception;
            // Listeners are copied and cleared under the lock, so each one runs exactly once.
            toNotify = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Consumer<PendingTask<T>> listener : toNotify) {
            listener.accept(this);
        }
    }
}
