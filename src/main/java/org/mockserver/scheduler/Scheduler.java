package org.mockserver.scheduler;

import java.util.concurrent.*;

/**
 * Runs tasks off the event loops, on daemon threads.
 */
public class Scheduler {

    /**
     * Daemon threads, so pending hook tasks never keep the JVM alive; idle threads are reused.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });

    public void submit(Runnable task) {
        executor.execute(task);
    }
}
