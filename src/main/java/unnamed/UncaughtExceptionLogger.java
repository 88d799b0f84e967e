/*
 * Logs a thread's uncaught throwable as an error, together with the thread's name.
 */
package unnamed;

final class UncaughtExceptionLogger implements java.lang.Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        AdLog.getLogger().error("AdControllerBase Thread", "thread uncaught exception[params]thread name:"
                + thread.getName(), throwable);
    }
}
