package internal;

import tasks.PendingTaskSource;

/** A call to the split-install service, run once the service is bound; a failure fails its task. */
public abstract class RemoteTask implements Runnable {
    public final PendingTaskSource taskSource;

    protected RemoteTask(PendingTaskSource taskSource) {
        this.taskSource = taskSource;
    }

    public abstract void execute();

    @Override
    public final void run() {
        try {
            execute();
        } catch (RuntimeException e) {
            taskSource.setException(e);
        }
    }
}
