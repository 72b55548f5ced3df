/*
 * Wraps a task so that it runs at a chosen thread priority.
 */
package app.concurrent;

import android.os.Process;

/**
 * Runs the wrapped runnable after setting the calling thread's priority.
 */
public class WrappedRunnable implements Runnable {
    private final Runnable runnable;
    private final int priority;

    public WrappedRunnable(Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    @Override
    public void run() {
        // The priority stays set on the thread after run returns, so a pooled thread keeps it for
        // later tasks.
        Process.setThreadPriority(priority);
        runnable.run();
    }
}
