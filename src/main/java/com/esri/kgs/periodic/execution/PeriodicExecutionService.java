/*
 * The run loop is meant for its own thread. Each pass calls every registered task and then sleeps
 * 50 milliseconds, so the gap between passes is that sleep plus however long the tasks took. The
 * task set is copy-on-write: a pass iterates over a snapshot, so a task registered or unregistered
 * during a pass takes effect from the next pass, and registering the same task twice keeps only
 * one entry.
 */
package com.esri.kgs.periodic.execution;

import com.esri.kgs.common.exception.KGSExceptionUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;

/**
 * Calls every registered task's executePeriodically at a fixed interval until shutdown.
 */
public final class PeriodicExecutionService implements Runnable {

    private static final Logger logger = Logger.getLogger(PeriodicExecutionService.class.getName());

    private static final long intervalMillis = 50;

    private final Set<IPeriodicExecution> tasks = new CopyOnWriteArraySet<>();
    /**
     * volatile so that a shutdown call from another thread is seen by the loop. The loop still
     * finishes its current pass and sleep before it exits.
     */
    private volatile boolean running = true;

    @Override
    public void run() {
        while (running) {
            for (IPeriodicExecution task : tasks) {
                try {
                    task.executePeriodically();
                } catch (RuntimeException e) {
                    logger.severe(KGSExceptionUtils.loggableMessage(e));
                }
            }
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns, so interrupting the thread stops the
                // service the way shutdown does, but without waiting for the sleep to end.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void register(IPeriodicExecution task) {
        tasks.add(task);
    }

    /**
     * Removing a task that is not registered does nothing.
     */
    public void unregister(IPeriodicExecution task) {
        tasks.remove(task);
    }

    public void shutdown() {
        running = false;
    }
}
