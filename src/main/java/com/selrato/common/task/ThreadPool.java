/*
 * Runs Job objects on a background-priority ThreadPoolExecutor. Each job is wrapped in a
 * PoolFuture, which is at once the Runnable the executor runs, the JobContext given to the job and
 * the Future returned to the caller. Before a job starts it must take one of two permits from this
 * pool's cpuLock. Through setMode the job can trade that permit for one of the two networkLock
 * permits. Cancelling sets a flag, wakes a permit wait and calls the CancelListener, so a running
 * job must poll isCancelled to stop.
 */
package com.selrato.common.task;

import com.selrato.common.util.LogUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool implements FutureJobRunner {
    /**
     * Invoked on the thread that calls cancel, or at once by setCancelListener if cancellation
     * already happened, in both cases while the future's monitor is held.
     */
    public interface CancelListener {
        public void onCancel();
    }

    /**
     * For jobs run by this pool the context is the PoolFuture itself; an exception thrown here is
     * logged and leaves the result null.
     */
    public interface Job<T> {
        public T run(JobContext jc);
    }

    public interface JobContext {
        public boolean isCancelled();

        public void setCancelListener(CancelListener listener);

        /**
         * Indicates that the job is now going to wait for some other resource.
         *
         * @param mode
         *            Should be MODE_CPU or MODE_NETWORK
         * @return false if the job has been cancelled (so we shouldn't wait
         *         anymore).
         */
        public boolean setMode(int mode);
    }

    /**
     * Modes are matched by equality in lockForMode, so only MODE_CPU and MODE_NETWORK map to a
     * semaphore; MODE_NONE or a combined value such as MODE_CPU | MODE_NETWORK holds no permit.
     */
    public static final int MODE_NONE = 0;

    public static final int MODE_CPU = 0x1;

    public static final int MODE_NETWORK = 0x2;

    private final Executor executor;

    private static final String TAG = "ThreadPool";

    /**
     * Counting semaphore built on its own monitor: permits changes only inside synchronized on
     * this object, and waiters block in wait until setMode frees a permit or cancel notifies;
     * starting at 2, two jobs may hold a mode at once.
     */
    static final class ModeSemaphore {
        public int permits = 2;
    }

    /**
     * Both semaphores belong to one ThreadPool instance, so the two-permit limits do not span
     * separate pools.
     */
    ModeSemaphore cpuLock = new ModeSemaphore();

    ModeSemaphore networkLock = new ModeSemaphore();

    public ThreadPool() {
        this(4, 8, 10);
    }

    public ThreadPool(int init, int max) {
        this(init, max, 10);
    }

    public ThreadPool(int init, int max, int keepAliveTime) {
        // The work queue has no bound, so ThreadPoolExecutor queues tasks once init threads are
        // busy instead of starting threads toward max, and rejection comes mainly after shutdown.
        executor = new ThreadPoolExecutor(init, max, keepAliveTime, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new PriorityThreadFactory("thread-pool",
                        android.os.Process.THREAD_PRIORITY_BACKGROUND),new RejectedExecutionHandler(){
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                        LogUtil.e(TAG, "rejectedExecution: Runnable" + r + ", exec:" + e.toString());

                        // While the executor is still live, a rejected task runs on the thread
                        // that called submit; after shutdown it is dropped and its PoolFuture
                        // never runs.
                        if (!e.isShutdown()) {
                            r.run();
                        }
                    }
                });
    }

    /**
     * Context for running a Job outside the pool: it is never cancelled, setMode succeeds without
     * taking a permit, and listeners are ignored.
     */
    private static class NoOpJobContext implements JobContext {
        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean setMode(int mode) {
            return true;
        }

        @Override
        public void setCancelListener(CancelListener listener) {
        }
    }

    public static final JobContext JOB_CONTEXT_STUB = new NoOpJobContext();

    /**
     * One instance per submitted job; done, result and cancelListener are guarded by this object's
     * monitor, while cancelled is volatile so isCancelled and the second check in acquirePermit
     * can read it without that lock.
     */
    final class PoolFuture<T> implements Future<T>, JobContext, Runnable {
        private volatile boolean cancelled;

        private boolean done;

        private T result;

        private FutureListener<T> listener;

        private CancelListener cancelListener;

        /**
         * Semaphore this future is blocked on inside acquirePermit, set and cleared under this
         * monitor so cancel knows which monitor to notify.
         */
        private ModeSemaphore waitingOn;

        private int mode;

        private Job<T> job;

        public PoolFuture(Job<T> job, FutureListener<T> listener) {
            this.job = job;
            this.listener = listener;
        }

        @Override
        public final void run() {
            T result = null;
            new StringBuilder().append("run task:").append(job);
            // Taking a CPU permit can block; if the future is cancelled before or during that wait
            // the job is skipped and the result stays null.
            if (setMode(MODE_CPU)) {
                try {
                    result = job.run(this);
                } catch (Throwable t) {
                    LogUtil.e("Worker", "Exception in running a job", t);
                }
            }

            synchronized (this) {
                // Releases whatever permit is held, CPU or network if the job switched, before
                // done is set; notifyAll then wakes every thread blocked in get.
                setMode(MODE_NONE);
                this.result = result;
                done = true;
                this.notifyAll();
            }

            // The listener runs after done is true and outside the monitor, so calling get from it
            // returns at once.
            if (listener != null) {
                try {
                    listener.onFutureDone(this);
                } catch (Exception e) {
                    LogUtil.e("Worker", "Worker::onFutureDone", e);
                }
            }
        }

        @Override
        public final synchronized void cancel() {
            // Repeated calls return here, so notifying the semaphore and calling onCancel happen
            // only on the first call.
            if (cancelled) {
                return;
            }
            cancelled = true;
            // Wakes the worker if it is waiting for a permit so acquirePermit can see the flag and
            // return false; other waiters on the same semaphore wake too and simply recheck
            // permits.
            if (waitingOn != null) {
                synchronized (waitingOn) {
                    waitingOn.notifyAll();
                }
            }
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
        }

        @Override
        public final boolean isCancelled() {
            return cancelled;
        }

        @Override
        public final synchronized boolean isDone() {
            return done;
        }

        @Override
        public final synchronized T get() {
            // Loops on done to ride out spurious wakeups; interrupts are logged and ignored, so
            // get cannot be interrupted out of the wait, and it returns null when the job threw or
            // was skipped after cancellation.
            while (!done) {
                try {
                    this.wait();
                } catch (Exception e) {
                    LogUtil.w("Worker", "ingore exception", e);
                }
            }
            return result;
        }

        @Override
        public final void waitDone() {
            get();
        }

        @Override
        public final synchronized void setCancelListener(CancelListener listener) {
            this.cancelListener = listener;
            // A listener set after cancel is called at once so cancellation is not missed; each
            // call replaces the previous listener.
            if (cancelled && cancelListener != null) {
                cancelListener.onCancel();
            }
        }

        @Override
        public final boolean setMode(int mode) {
            ModeSemaphore lock;
            // The old permit is released before the new one is requested, so a job never holds
            // two. Example: a CPU job calling setMode(MODE_NETWORK) raises cpuLock.permits from 0
            // to 1 and wakes its waiters, then waits on networkLock.
            lock = lockForMode(this.mode);
            if (lock != null) {
                synchronized (lock) {
                    lock.permits++;
                    lock.notifyAll();
                }
            }

            // Cleared first so that, if the acquire fails on cancellation, the later
            // setMode(MODE_NONE) in run does not release a permit that was never taken.
            this.mode = MODE_NONE;
            lock = lockForMode(mode);
            if (lock != null) {
                // Fails only when the future is cancelled before a permit is obtained; the job
                // then holds no permit.
                if (!acquirePermit(lock)) {
                    return false;
                }
                this.mode = mode;
                return true;
            }
            return true;
        }

        private ModeSemaphore lockForMode(int mode) {
            return mode == MODE_CPU ? cpuLock : mode == MODE_NETWORK ? networkLock : null;
        }

        private boolean acquirePermit(ModeSemaphore lock) {
            while (true) {
                // waitingOn is published under this monitor before waiting and cancel reads it
                // under the same monitor, so a cancel either sees it and notifies or comes first
                // and is caught by a cancelled check.
                synchronized (this) {
                    if (cancelled) {
                        this.waitingOn = null;
                        return false;
                    }
                    this.waitingOn = lock;
                }
                synchronized (lock) {
                    if (lock.permits > 0) {
                        lock.permits--;
                        break;
                    }
                    // A cancel that came before this monitor found no waiter to wake.
                    if (cancelled) {
                        continue;
                    }
                    try {
                        // Gives up the semaphore's monitor until a permit is freed or cancel
                        // notifies; an interrupt just starts another pass of the loop.
                        lock.wait();
                    } catch (InterruptedException ignore) {
                    }
                }
            }
            synchronized (this) {
                this.waitingOn = null;
                return true;
            }
        }
    }

    @Override
    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        // If execute throws, the error is logged and the future is still returned, though it never
        // runs.
        PoolFuture<T> future = new PoolFuture<T>(job, listener);
        try {
            new StringBuilder().append("submit:").append(job);
            executor.execute(future);
        } catch (Exception e) {
            LogUtil.e(TAG, "submit:", e);
        }
        return future;
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }
}
