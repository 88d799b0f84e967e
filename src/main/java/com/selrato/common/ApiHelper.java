/*
 * Flags worked out once at class load from the running SDK level, so callers test a boolean before
 * using newer APIs.
 */
package com.selrato.common;

import android.os.Build;

/**
 * Answers which platform APIs the running device offers.
 */
public class ApiHelper {
	/** Display.getSize, API 13. */
	public static final boolean HAS_GET_SIZE = hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB_MR2);
	/** MotionEvent.transform, API 11. */
	public static final boolean HAS_MOTION_EVENT_TRANSFORM = hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB);
	/** SharedPreferences.Editor.putStringSet, API 11. */
	public static final boolean HAS_STRING_SET_FOR_PREFERENCE = hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB);

	/**
	 * True on that level or newer; for example, SDK 12 against HONEYCOMB (11) gives true.
	 */
	public static boolean hasEqualOrOverAPILevel(final int level) {
		return Build.VERSION.SDK_INT >= level;
	}
}
