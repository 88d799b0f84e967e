/*
 * Static assert and null checks that always run, plus a runner for debug-only blocks gated by a
 * flag cached from isDebug.
 */
package com.selrato.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.IOException;

/**
 * Checks that hold in every build, and blocks that run only in a debuggable build.
 */
public class MyDebugUtils {
	private static final String TAG = MyDebugUtils.class.getSimpleName();

	public interface DebugBlock {
		void run() throws IOException;
	}

	/** Set by the last isDebug call; runDebugBlock has no Context of its own. */
	private static boolean sDebug = false;

	public static boolean isDebug(final Context context) {
		sDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		return sDebug;
	}

	public static void assertTrue(final boolean condition) {
		if (!condition) {
			throw new AssertionError();
		}
	}

	/**
	 * Returns its argument, so the check can sit inside an expression.
	 */
	public static <T> T checkNotNull(final T object) {
		if (object == null) {
			throw new NullPointerException();
		}
		return object;
	}

	/**
	 * Does nothing until isDebug has returned true at least once. An IOException from the block is
	 * logged as a warning and swallowed, while other exceptions propagate.
	 */
	public static void runDebugBlock(final DebugBlock block) {
		if (sDebug) {
			try {
				block.run();
			} catch (final IOException e) {
				LogUtil.w(TAG, "runDebugBlock:", e);
			}
		}
	}
}
