package tasks;

/** The producing side of a PendingTask: completes it once, with a result or an exception. */
public final class PendingTaskSource<T> {
    private final PendingTask<T> task = new PendingTask<>();

    public PendingTask<T> getTask() {
        return task;
    }

    public void setResult(T result) {
        task.complete(result, null);
    }

    public void setException(Exception exception) {
        task.complete(null, exception);
    }
}
