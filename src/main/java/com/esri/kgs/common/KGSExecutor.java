/*
 * Keeps one cached pool of daemon threads in a static field guarded by the class lock. getInstance
 * and shutdown both synchronize on that lock. shutdown clears the field only while it still holds
 * this instance, so shutting down an older instance never drops a newer one.
 */
package com.esri.kgs.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared executor that runs streaming tasks. After shutdown the next getInstance starts a new
 * one.
 */
public final class KGSExecutor {

    private static KGSExecutor instance;

    private final ExecutorService executor;

    private KGSExecutor() {
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "kgs-executor-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM running when only pool threads are left.
            thread.setDaemon(true);
            return thread;
        };
        this.executor = Executors.newCachedThreadPool(factory);
    }

    public static synchronized KGSExecutor getInstance() {
        if (null == instance) {
            instance = new KGSExecutor();
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public void shutdown() {
        synchronized (KGSExecutor.class) {
            if (instance == this) {
                instance = null;
            }
        }
        executor.shutdown();
    }
}
