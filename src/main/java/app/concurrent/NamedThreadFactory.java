/*
 * Creates threads through the platform's default factory, wrapping each task in a WrappedRunnable
 * and giving every thread the one name passed to the constructor.
 */
package app.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import app.common.Preconditions;

public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final String threadName;

    public NamedThreadFactory(String name) {
        Preconditions.checkNotNull(name, "Name must not be null");
        this.threadName = name;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread wrappedThread = this.defaultFactory.newThread(new WrappedRunnable(runnable, 0));
        // Setting the name after creation replaces the name the default factory assigned.
        wrappedThread.setName(this.threadName);
        return wrappedThread;
    }
}
