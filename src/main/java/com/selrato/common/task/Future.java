/*
 * Handle on a submitted job's result, with cancellation, state checks and blocking waits.
 */
package com.selrato.common.task;

/**
 * Result of a job handed to a FutureJobRunner.
 */
public interface Future<T> {
    public void cancel();

    public boolean isCancelled();

    public boolean isDone();

    /** Waits until the job is done and returns its result. */
    public T get();

    public void waitDone();
}
