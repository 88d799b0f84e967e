/*
 * Cancels the previous toast and remembers the new one; showing the new toast is left to the
 * caller.
 */
package com.selrato.common.widget;

import android.widget.Toast;

/**
 * Keeps only the latest toast on screen: a new one cancels the one before.
 */
public class ToastMaster {
	private static Toast sToast = null;

	private ToastMaster() {
	}

	public static void setToast(final Toast toast) {
		if (sToast != null) {
			sToast.cancel();
		}
		sToast = toast;
	}
}
