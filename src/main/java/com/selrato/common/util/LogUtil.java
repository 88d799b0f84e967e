/*
 * Wraps android.util.Log behind a process-wide threshold, sLogLevel, that every level method
 * checks before writing, except wtf. Constructing a LogUtil with a Context records whether the
 * build is debuggable and sets the threshold. In non-debug builds, error logs are also sent as
 * exceptions to a tracker registered with setGATracker. The remaining helpers start and stop
 * method tracing and format times, dates and bytes.
 */
package com.selrato.common.util;

import android.content.Context;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;

import com.selrato.common.app.HasGATracker;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class LogUtil {
	/**
	 * LogUtil's fully qualified class name, used by the tag-less formatting overloads.
	 */
	private static String TAG = LogUtil.class.getName();

//********************************************************************************
	private static boolean debugBuild = false;
	/**
	 * Messages are logged when their level is at least sLogLevel. The level stays WARN until a
	 * LogUtil is constructed.
	 */
	public static int sLogLevel = Log.WARN;
	/**
	 * Debug builds log from DEBUG up, others from INFO up; the debug flag recorded here also
	 * suppresses tracker reporting.
	 */
	public LogUtil(final Context context) {
		debugBuild = MyDebugUtils.isDebug(context);
		if (debugBuild) {
			sLogLevel = Log.DEBUG;
		} else {
			sLogLevel = Log.INFO;
		}
	}
//********************************************************************************
	private static WeakReference<HasGATracker> gaTracker;
	/**
	 * Held weakly, so registering does not keep the tracker alive; a collected tracker is treated
	 * as none.
	 */
	public static void setGATracker(final HasGATracker tracker) {
		gaTracker = new WeakReference<>(tracker);
	}

	public static void log(final int level, final String tag, final String message) {
		// Lower Log constants are more verbose, so a message passes when its level is at or above
		// the threshold: with sLogLevel at INFO, DEBUG (3) is dropped and WARN (5) is written.
		if (sLogLevel <= level)
			Log.println(level, tag, message);
	}

	public static void v(final String tag, final String message) {
		if (sLogLevel <= Log.VERBOSE) {
			Log.v(tag, message);
		}
	}

	public static void d(final String tag, final String message) {
		if (sLogLevel <= Log.DEBUG) {
			Log.d(tag, message);
		}
	}

	/** The message is built only when the level is enabled. */
	public static void d(final String tag, final Supplier<String> message) {
		if (sLogLevel <= Log.DEBUG) {
			Log.d(tag, message.get());
		}
	}

	/** Tag-less forms: LogUtil's own tag, with the message formatted from the arguments. */
	public static int d(final String format, final Object... args) {
		// Resolves to the tag, format, args overload, so the result is Log.d's return value, or 0
		// when DEBUG is disabled.
		return d(TAG, format, args);
	}

	public static void v(final String format, final Object... args) {
		if (sLogLevel <= Log.VERBOSE) {
			Log.v(TAG, String.format(format, args));
		}
	}

	public static void i(final String format, final Object... args) {
		if (sLogLevel <= Log.INFO) {
			Log.i(TAG, String.format(format, args));
		}
	}

	public static void d(final String tag, final String message, final Throwable tr) {
		if (sLogLevel <= Log.DEBUG) {
			Log.d(tag, message, tr);
		}
	}

	public static int d(final String tag, final String format, final Object... args) {
		if (sLogLevel <= Log.DEBUG) {
			final String message = String.format(format, args);
			return Log.d(tag, message);
		}
		return 0;
	}

	public static int d(final String tag, final Throwable tr, final String format, final Object... args) {
		if (sLogLevel <= Log.DEBUG) {
			final String message = String.format(format, args);
			return Log.d(tag, message, tr);
		}
		return 0;
	}

	public static void i(final String tag, final String message) {
		if (sLogLevel <= Log.INFO) {
			Log.i(tag, message);
		}
	}

	public static void i(final String tag, final String message, final Throwable tr) {
		if (sLogLevel <= Log.INFO) {
			Log.i(tag, message, tr);
		}
	}

	public static void w(final String tag, final String message) {
		if (sLogLevel <= Log.WARN) {
			Log.w(tag, message);
		}
	}

	public static void w(final String tag, final String message, final Throwable tr) {
		if (sLogLevel <= Log.WARN) {
			Log.w(tag, message, tr);
		}
	}

	public static void wtf(final String tag, final String message) {
		// wtf ignores sLogLevel and always logs.
		Log.wtf(tag, message);
	}

	public static void wtf(final String tag, final String message, final Throwable tr) {
		Log.wtf(tag, message, tr);
	}

	public static void e(final String tag, final String message) {
		if (sLogLevel <= Log.ERROR) {
			Log.e(tag, message);
			// Reports to the tracker only in non-debug builds, with no exception object attached.
			if ((gaTracker != null) && (gaTracker.get() != null) && !debugBuild) {
				try {
					gaTracker.get().sendException(tag + " : " + message, null, true);
				} catch (final Exception e) {
					// A reporting failure is logged through Log.e directly, not through this
					// method, so it cannot trigger another report.
					Log.e("LogUtil", "error send tracker:" + tag + " : " + message, e);
				}
			}
		}
	}

	public static void e(final String tag, final String message, final Throwable tr) {
		if (sLogLevel <= Log.ERROR) {
			Log.e(tag, message, tr);
			final HasGATracker tracker = gaTracker != null ? gaTracker.get() : null;
			// Only Exceptions are reported, so an Error such as OutOfMemoryError is logged locally
			// but not sent. The report's message carries the full stack trace text.
			if ((tracker != null) && (tr instanceof Exception) && !debugBuild) {
				try {
					tracker.sendException(tag + " : " + message + " : " + getMyStackTraceString(tr), (Exception)tr, true);
				} catch (final Exception e) {
					Log.e("LogUtil", "error send tracker2:" + tag + " : " + message, e);
				}
			}
		}
	}

	/**
	 * Falls back to a fixed message if formatting the trace itself throws.
	 */
	public static String getMyStackTraceString(final Throwable tr) {
		String result;
		try {
			result = ExceptionUtils.getStackTrace(tr);
		} catch(final Exception e) {
			result = "getMyStackTraceString: error on ExceptionUtils.getStackTrace";
		}
		return result;
	}

//********************************************************************************
// debug methods
//********************************************************************************
	public static void startTrace(final String tracePath) {
		// Tracing runs only when DEBUG logging is enabled, and failures to start or stop are
		// ignored.
		if (sLogLevel <= Log.DEBUG) {
			try {
				Debug.startMethodTracing(tracePath);
			} catch(final Exception e) {}
		}
	}

	public static void stopTrace() {
		if (sLogLevel <= Log.DEBUG) {
			try {
				Debug.stopMethodTracing();
			} catch(final Exception e) {}
		}
	}

//********************************************************************************
// utility methods
//********************************************************************************
	public static String formatTime(final long time) {
		// Time of day with milliseconds and the abbreviated weekday, in the default locale and
		// time zone.
		final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS/E");

		return format.format(new Date(time));
	}

	/**
	 * 末尾の"GMT+HHMM"形式のタイムゾーン表記
	 */
	private static final Pattern gmtOffsetPattern = Pattern.compile("GMT([-+]\\d{4})$");
	/**
	 * 末尾の"GMT+HHMM"から"GMT"を取り除いて"+HHMM"にする
	 * @param dateString
	 * @return
	 */
	public static String cleanUpMimeDate(final String dateString) {
		// Only a trailing offset is changed, so a string ending "GMT+0900" ends "+0900"; null and
		// empty strings are returned as given.
		return !TextUtils.isEmpty(dateString) ? gmtOffsetPattern.matcher(dateString).replaceFirst("$1") : dateString;
	}

	private static final String hexChar = "0123456789ABCDEF";
	public static String byteToHex(final int value) {
		return byteToHex(new StringBuilder(), value).toString();
	}

	public static StringBuilder byteToHex(final StringBuilder builder, final int value) {
		// Only the low byte is used, so 0x1AB and -85 both give "AB".
		final int byteValue = value & 0x000000ff;
		builder.append(hexChar.charAt(byteValue >> 4));
		builder.append(hexChar.charAt(byteValue & 0x0f));
		return builder;
	}
}
