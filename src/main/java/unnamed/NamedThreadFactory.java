/*
 * Creates threads named with a shared counter that is incremented for each new thread, each using
 * AdLog's uncaught-exception handler.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

final class NamedThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "examplead SDK #" + AdLog.threadCounter.incrementAndGet());
        thread.setUncaughtExceptionHandler(AdLog.uncaughtHandler);
        return thread;
    }

    NamedThreadFactory() {
    }
}
