// Stand-in for the icon-ad SDK (no ad server): its log, random source and worker threads.
package unnamed;

import android.util.Log;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdLog {
    private static final String TAG = "IconAd";
    private static final AdLog LOGGER = new AdLog();
    private static volatile boolean debug;

    static Random random = new Random();
    static final AtomicInteger threadCounter = new AtomicInteger();
    static final Thread.UncaughtExceptionHandler uncaughtHandler = new UncaughtExceptionLogger();
    static final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory());

    private AdLog() {
    }

    /** Test mode of the view: debug logs, and error messages shown on the view. */
    public static void setDebug(boolean on) {
        debug = on;
    }

    static boolean isDebug() {
        return debug;
    }

    static AdLog getLogger() {
        return LOGGER;
    }

    void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    static void warn(String msg, Throwable throwable) {
        Log.w(TAG, msg, throwable);
    }

    static void warn(String msg, Object owner, String... values) {
        log(Log.WARN, msg, owner, values);
    }

    static void info(String msg, Object owner, String... values) {
        log(Log.INFO, msg, owner, values);
    }

    static void debug(String msg, Object owner, String... values) {
        if (debug) {
            log(Log.DEBUG, msg, owner, values);
        }
    }

    private static void log(int priority, String msg, Object owner, String[] values) {
        StringBuilder text = new StringBuilder(msg).append(" [").append(owner.getClass().getSimpleName()).append(']');
        for (String value : values) {
            text.append(value);
        }
        Log.println(priority, TAG, text.toString());
    }
}
