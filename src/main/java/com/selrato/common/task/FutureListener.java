/*
 * Callback that receives the Future of a job it was submitted with.
 */
package com.selrato.common.task;

public interface FutureListener<T> {
    public void onFutureDone(Future<T> future);
}
