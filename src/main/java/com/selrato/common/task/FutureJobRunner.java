/*
 * Submits a ThreadPool.Job together with a listener and returns its Future.
 */
package com.selrato.common.task;

public interface FutureJobRunner {
    public <T> Future<T> submit(ThreadPool.Job<T> job, FutureListener<T> listener);
}
