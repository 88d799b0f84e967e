/*
 * Static helpers for a runtime permission request and for sending the user to the overlay
 * permission screen. Each one reports whether the permission is held at the moment of the call.
 */
package com.selrato.common.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions and the draw-over-other-apps permission.
 */
public class PermissionUtil {
	private static final String TAG = "PermissionUtil";

	private PermissionUtil() {
	}

	/**
	 * Asks for the permission with requestCode; the answer always comes back through the activity's
	 * onRequestPermissionsResult, at once when it is already granted.
	 * @return whether the permission is granted now
	 */
	public static boolean canAccessOrRequestPermission(final Activity activity, final String permission, final int requestCode) {
		// Read before the request is made, so the return value is the state at call time, not the
		// user's answer.
		final boolean granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
		ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
		return granted;
	}

	/**
	 * Opens the system screen that lets this app draw over other apps, for requestCode, when the
	 * permission is missing (API 23 and later; it is granted at install before).
	 * @return whether the permission is granted now
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static boolean permitOverlay(final Activity activity, final int requestCode) {
		// Below API 23, canDrawOverlays is never called, because it exists only from M on.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.canDrawOverlays(activity)) {
			return true;
		}
		// The package: URI opens this app's own entry in the settings screen.
		final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + activity.getPackageName()));
		try {
			// The answer arrives in onActivityResult with requestCode. A launch failure is only
			// logged, and false is returned either way.
			activity.startActivityForResult(intent, requestCode);
		} catch (final Exception e) {
			LogUtil.e(TAG, "permitOverlay", e);
		}
		return false;
	}
}
