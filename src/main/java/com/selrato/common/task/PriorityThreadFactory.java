/*
 * ThreadFactory whose threads get numbered names and run at a fixed process priority.
 */
package com.selrato.common.task;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads name-1, name-2, ... and runs them at the given android.os.Process priority.
 */
public class PriorityThreadFactory implements ThreadFactory {
    private final int priority;
    private final AtomicInteger number = new AtomicInteger();
    private final String name;

    public PriorityThreadFactory(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable r) {
        // incrementAndGet starts the count at 1 and is atomic, so threads made at the same time
        // still get distinct numbers.
        return new Thread(name + '-' + number.incrementAndGet()) {
            @Override
            public void run() {
                // Set inside run because Process.setThreadPriority applies to the calling thread,
                // which here is the new one.
                Process.setThreadPriority(priority);
                r.run();
            }
        };
    }
}
