/*
 * Tracks one current and one pending callback and times out the current one on the main thread. A
 * timeout is a delayed message whose obj is the TimeoutEntry, so an entry's timeout can be removed
 * by using the entry as the token. When a timeout fires, result 2 is delivered only if the entry
 * is still current or pending. advance promotes the pending entry and calls its onShow, or clears
 * it if the callback was collected. Callbacks are held weakly, so a collected callback stops
 * matching.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class AdTimeoutManager {
    private static AdTimeoutManager instance;
    public final Object lock;
    public final Handler handler;
    public TimeoutEntry currentRequest;
    public TimeoutEntry pendingRequest;

    public static AdTimeoutManager getInstance() {
        if (instance == null) {
            instance = new AdTimeoutManager();
        }
        return instance;
    }

    private AdTimeoutManager() {
        lock = new Object();
        // Bound to the main looper, so timeout handling and the onResult it triggers run on the
        // main thread.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                boolean result = true;
                switch (message.what) {
                    case 0:
                        AdTimeoutManager manager = AdTimeoutManager.this;
                        TimeoutEntry entry = (TimeoutEntry)message.obj;
                        synchronized (manager.lock) {
                            // Identity check under the lock; a stale message for an entry that has
                            // since been replaced does nothing.
                            if (manager.currentRequest == entry ||
                                    manager.pendingRequest == entry)
                                manager.deliverResult(entry, 2);
                        }
                        return result;
                }
                // Any other message code is reported as not handled.
                result = false;
                return result;
            }
        });
    }

    public final void cancel(Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                // Removes only the queued messages whose obj is the current entry, which are its
                // timeouts.
                handler.removeCallbacksAndMessages(currentRequest);
            }
        }
    }

    public final void scheduleTimeoutIfCurrent(Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                scheduleTimeout(currentRequest);
            }
        }
    }

    public final boolean isActive(Callback callback) {
        synchronized (lock) {
            return isCurrent(callback);
        }
    }

    public final boolean isActiveOrPending(Callback callback) {
        synchronized (lock) {
            return (isCurrent(callback) || isPending(callback));
        }
    }

    public final void advance() {
        if (pendingRequest != null) {
            currentRequest = pendingRequest;
            pendingRequest = null;
            Callback callback = currentRequest.callbackRef.get();
            if (callback != null) {
                callback.onShow();
            } else {
                currentRequest = null;
            }
        }
    }

    /**
     * Clears any queued timeout for the entry before calling onResult, so the same entry is not
     * timed out later; returns false and does nothing if the callback was collected.
     */
    public final boolean deliverResult(TimeoutEntry entry, int result) {
        boolean delivered = true;
        Callback callback = entry.callbackRef.get();
        if (callback != null) {
            handler.removeCallbacksAndMessages(entry);
            callback.onResult(result);
        } else {
            delivered = false;
        }
        return delivered;
    }

    public final boolean isCurrent(Callback callback) {
        return currentRequest != null && currentRequest.refersTo(callback);
    }

    public final boolean isPending(Callback callback) {
        return pendingRequest != null && pendingRequest.refersTo(callback);
    }

    // A duration of -2 disables the timeout, -1 selects the short delay.
    public final void scheduleTimeout(TimeoutEntry entry) {
        // The 2750 ms default applies when duration is 0 or a negative other than -1 and -2; for
        // example, 4000 gives 4000 ms and -1 gives 1500 ms.
        int delay = 2750;
        if (entry.duration != -2) {
            if (entry.duration > 0) {
                delay = entry.duration;
            } else if (entry.duration == -1) {
                delay = 1500;
            }
            // Removing first keeps at most one timeout message queued per entry.
            handler.removeCallbacksAndMessages(entry);
            handler.sendMessageDelayed(Message.obtain(handler, 0, entry), delay);

        }
    }

    public static final class TimeoutEntry {
        public int duration;
        final WeakReference<Callback> callbackRef;

        public TimeoutEntry(int duration, Callback callback) {
            callbackRef = new WeakReference<Callback>(callback);
            this.duration = duration;
        }

        final boolean refersTo(Callback callback) {
            // Compares by identity; a null callback never matches, and neither does a collected
            // one.
            return callback != null && callbackRef.get() == callback;
        }
    }

    public static interface Callback {
        void onShow();

        void onResult(int result);
    }
}
