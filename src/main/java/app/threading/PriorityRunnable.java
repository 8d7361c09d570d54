/*
 * Wraps a task so that it sets the running thread's priority to 0 before the task runs.
 */
package app.threading;

final class PriorityRunnable implements Runnable {
    private final Runnable task;

    public PriorityRunnable(Runnable runnable, int priority) {
        this.task = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        android.os.Process.setThreadPriority(0);
        this.task.run();
    }
}
