/*
 * Makes threads through the platform's default thread factory and wraps each task in a
 * PriorityRunnable. Each thread is named with the prefix and a running index, so prefix "io" gives
 * io[0], then io[1].
 */
package app.threading;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.android.gms.common.internal.Preconditions;

public class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger counter = new AtomicInteger();
    private final ThreadFactory defaultFactory;
    private final String prefix;

    public NamedThreadFactory(String prefix) {
        this.defaultFactory = Executors.defaultThreadFactory();
        Preconditions.checkNotNull(prefix, "Name must not be null");
        this.prefix = prefix;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        Thread newThread = this.defaultFactory.newThread(new PriorityRunnable(runnable, 0));
        // getAndIncrement is atomic, so concurrent calls never get the same index.
        newThread.setName(this.prefix + "[" + this.counter.getAndIncrement() + "]");
        return newThread;
    }
}
