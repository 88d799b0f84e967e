package com.selrato.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

	@Test
	public void overlayScreenOpensOnlyWithoutThePermission() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ShadowActivity shadow = shadowOf(activity);
		ShadowSettings.setCanDrawOverlays(true);
		assertTrue(PermissionUtil.permitOverlay(activity, 3001));
		assertNull(shadow.getNextStartedActivityForResult());

		ShadowSettings.setCanDrawOverlays(false);
		assertFalse(PermissionUtil.permitOverlay(activity, 3001));
		final ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
		assertEquals("package:" + activity.getPackageName(), started.intent.getDataString());
		assertEquals(3001, started.requestCode);
	}

	@Test
	public void storagePermissionIsAskedWithTheRequestCode() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(PermissionUtil.canAccessOrRequestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, 1029));
		final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1029, request.requestCode);
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
	}
}
