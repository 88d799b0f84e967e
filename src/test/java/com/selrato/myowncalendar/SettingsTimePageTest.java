/*
 * Covers the settings drawer and the time page as a user reaches them, by opening the settings
 * from a newly bound widget through SettingsPages.open. The tests tap rows, pickers and row
 * buttons, then check the widget's own preference file, the live WidgetViewControl after
 * runReconfigure, and text shown on screen. The NTP tests wait in real time for work done off the
 * main thread, polling the stored offset or the screen and idling the main looper to let results
 * post. The shown, count and find helpers walk the activity's view tree.
 */
package com.selrato.myowncalendar;

import static com.selrato.myowncalendar.SettingsPages.prefs;
import static com.selrato.myowncalendar.SettingsPages.button;
import static com.selrato.myowncalendar.SettingsPages.click;
import static com.selrato.myowncalendar.SettingsPages.idle;
import static com.selrato.myowncalendar.SettingsPages.menu;
import static com.selrato.myowncalendar.SettingsPages.open;
import static com.selrato.myowncalendar.SettingsPages.page;
import static com.selrato.myowncalendar.SettingsPages.runReconfigure;
import static com.selrato.myowncalendar.SettingsPages.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrato.common.net.SntpTestServer;
import com.selrato.myowncalendar.preference.AlarmClockFragment;
import com.selrato.myowncalendar.preference.SettingsFragmentAnalog;
import com.selrato.myowncalendar.preference.SettingsFragmentAppearance;
import com.selrato.myowncalendar.preference.SettingsFragmentDate;
import com.selrato.myowncalendar.preference.SettingsFragmentGeneral;
import com.selrato.myowncalendar.preference.SettingsFragmentLauncher;
import com.selrato.myowncalendar.preference.SettingsFragmentOverlay;
import com.selrato.myowncalendar.preference.SettingsFragmentScreenFilter;
import com.selrato.myowncalendar.preference.SettingsFragmentTime;
import com.selrato.myowncalendar.widget.WidgetViewControl;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings drawer and the time page (B1, B2), opened from a widget; one widget id a test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTimePageTest {
	/**
	 * Used only to check that the app's default preferences were left alone.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void drawerMenuOpensEveryPage() {
		final SettingFragmentActivity activity = open(51);
		// Opening the settings lands on the time page first.
		assertTrue(page(activity) instanceof SettingsFragmentTime);
		// Counts AdView instances in the whole window tree; exactly one must be present.
		assertEquals("one footer banner", 1, count(activity.getWindow().getDecorView(), com.google.android.gms.ads.AdView.class));
		// Menu keys paired with the fragment class each must show. The list ends on the time page
		// so that the page open at start is also reached through the menu; every page must have
		// built its view.
		final Object[][] pages = {
				{ "subcategory_date", SettingsFragmentDate.class }, { "subcategory_overlay", SettingsFragmentOverlay.class },
				{ "subcategory_analog", SettingsFragmentAnalog.class }, { "subcategory_appearance", SettingsFragmentAppearance.class },
				{ "subcategory_general", SettingsFragmentGeneral.class }, { "subcategory_applauncher", SettingsFragmentLauncher.class },
				{ "subcategory_functions", SettingsFragmentScreenFilter.class }, { "subcategory_alarm", AlarmClockFragment.class },
				{ "subcategory_time", SettingsFragmentTime.class } };
		for (final Object[] p : pages) {
			assertEquals(p[1], menu(activity, (String) p[0]).getClass());
			assertNotNull(page(activity).getView());
		}
	}

	@Test
	public void eachWidgetsPagesShowItsOwnFile() {
		// Written before open: newProcess resets only static state, so these per-widget files
		// survive, and each activity must read the file of its own id.
		prefs(52).edit().putBoolean("pref_key_time_24h", true).putString("era_name_text", "Era52").commit();
		prefs(53).edit().putBoolean("pref_key_time_24h", false).putString("era_name_text", "Era53").commit();
		for (final int id : new int[] { 52, 53 }) {
			final SettingFragmentActivity activity = open(id);
			final SettingsFragmentTime time = page(activity);
			// Widget 52 stored true and widget 53 stored false, so the checkbox must match that
			// id's own file.
			assertEquals(id == 52, ((CheckBoxPreference) time.findPreference("pref_key_time_24h")).isChecked());
			final SettingsFragmentDate date = menu(activity, "subcategory_date");
			assertEquals("Era" + id, date.findPreference("era_name_text").getSummary());
		}
	}

	@Test
	public void swipeRightGoesBack() {
		final SettingFragmentActivity activity = open(54);
		final View list = menu(activity, "subcategory_date").getView();
		// A 100 px swipe to the right and a 200 px swipe to the left leave the activity running;
		// only the 200 px swipe to the right finishes it.
		swipe(list, 100);
		swipe(list, -200);
		assertFalse(activity.isFinishing());
		swipe(list, 200);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void twentyFourHoursIsStoredInTheWidgetsFileAndRedrawsIt() {
		final SettingFragmentActivity activity = open(55);
		final WidgetViewControl control = MyOwnCalendarProvider.getWidgetViewControl(55);
		// The current mode is inferred from the drawn string: no AM or PM means 24-hour.
		final boolean was24h = !control.calendar.getDateTimeString().matches(".*[AP]M.*");

		click(page(activity), "pref_key_time_24h");
		// The missing-key default is the old mode, so the check fails unless the flipped value was
		// actually written.
		assertEquals(!was24h, prefs(55).getBoolean("pref_key_time_24h", was24h));
		// The setting goes only to the widget's file, never to the default preferences.
		assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(context).contains("pref_key_time_24h"));
		runReconfigure(55);
		// After the redraw, the AM/PM marker must have appeared or disappeared.
		assertEquals(was24h, control.calendar.getDateTimeString().matches(".*[AP]M.*"));
	}

	@Test
	public void timeOffsetIsPickedThenResetAndCleared() {
		final SettingFragmentActivity activity = open(57);
		final SettingsFragmentTime time = page(activity);
		// The target is two hours ahead of now; only its hour and minute are passed to the picker.
		final Calendar later = Calendar.getInstance();
		later.add(Calendar.HOUR_OF_DAY, 2);
		click(time, "time_offset_sec");
		final TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		final long offset = prefs(57).getLong("time_offset_sec", 0);
		// two hours ahead; a day back when that is past midnight
		assertTrue("offset " + offset, Math.abs(offset - 7200) < 60 || Math.abs(offset + 86400 - 7200) < 60);
		runReconfigure(57);
		final WidgetViewControl control = MyOwnCalendarProvider.getWidgetViewControl(57);
		// The widget's calendar time minus the system time, in seconds, must equal the stored
		// offset within 2 s.
		assertEquals(offset, (control.calendar.getMillisec() - System.currentTimeMillis()) / 1000, 2);

		// reset: back to the time of day stored under reset_value (here 00:00 UTC of the offset clock)
		prefs(57).edit().putLong("reset_value", 0).commit();
		button(time, "reset_value").performClick();
		idle();
		final Calendar reset = Calendar.getInstance();
		// Recomputes the widget's time as now plus the new offset and reads it in UTC, where hour
		// and minute must both be 0.
		reset.setTimeInMillis(System.currentTimeMillis() + prefs(57).getLong("time_offset_sec", 0) * 1000);
		reset.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		assertEquals(0, reset.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, reset.get(Calendar.MINUTE));

		button(time, "clear_time").performClick();
		// Defaulting to −1 makes a removed key fail, so the key must hold an actual 0.
		assertEquals(0, prefs(57).getLong("time_offset_sec", -1));
	}

	@Test
	public void ntpSyncStoresTheServersOffset() throws Exception {
		// With the server built on 3600_000L, the check below expects a stored offset of 3600 s.
		final SntpTestServer server = new SntpTestServer(3600_000L);
		// The host string carries the port after a colon, pointing at the local test server.
		prefs(58).edit().putString("ntp_host", "127.0.0.1:" + server.port()).commit();
		final SettingFragmentActivity activity = open(58);
		final SettingsFragmentTime time = page(activity);
		try {
			button(time, "ntp_host").performClick();
			// The sync runs off the main thread, so this polls up to 100 × 50 ms = 5 s while the
			// offset is still 0. The extra 200 ms and the idle let the result's main-thread
			// message post.
			for (int i = 0; i < 100 && prefs(58).getLong("time_offset_sec", 0) == 0; i++) {
				Thread.sleep(50);
			}
			Thread.sleep(200);
			idle();
		} finally {
			// Closes the server even when waiting or idling throws.
			server.close();
		}
		// Allows 2 s either way on the 3600 s offset.
		assertEquals(3600, prefs(58).getLong("time_offset_sec", 0), 2);
		assertTrue(shown(activity, "The widget time was synced with the NTP server."));
	}

	@Test
	public void failedNtpSyncKeepsTheOffset() throws Exception {
		// Only this closed server's port is used, for a sync that must fail, as asserted below.
		final SntpTestServer closed = new SntpTestServer(0);
		closed.close();
		// An offset of 3724 s is stored beforehand so that a failed sync can be seen to leave it
		// unchanged.
		prefs(60).edit().putString("ntp_host", "127.0.0.1:" + closed.port()).putLong("time_offset_sec", 3724).commit();
		final SettingFragmentActivity activity = open(60);
		button(page(activity), "ntp_host").performClick();
		// Polls up to 5 s, idling each round so that the failure message posted to the main looper
		// can appear.
		for (int i = 0; i < 100 && !shown(activity, "Could not reach the NTP server."); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(shown(activity, "Could not reach the NTP server."));
		assertEquals(3724, prefs(60).getLong("time_offset_sec", 0));
	}

	@Test
	public void openDrawerEntryOpensTheMenu() {
		final SettingFragmentActivity activity = open(59);
		// The drawer moves only while frames are drawn and looper time advances; 20 rounds of 50
		// ms give 1 s in total.
		click(page(activity), "pref_key_open_drawer");
		// the drawer slides while the screen is drawn
		final android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			activity.getWindow().getDecorView().draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(activity.getDrawerLayout().isDrawerOpen(GravityCompat.START));
		// Opening the drawer from this row also shows the notice toast.
		assertEquals(activity.getString(R.string.notice_drawer), ShadowToast.getTextOfLatestToast());
	}

	/** Whether a text containing part is shown on the activity's screen (e.g. a crouton). */
	static boolean shown(final SettingFragmentActivity activity, final String part) {
		// Matches on part of the text, anywhere in the window's view tree.
		return find(activity.getWindow().getDecorView(), part);
	}

	/**
	 * Counts the view itself plus all of its descendants that are instances of the type.
	 */
	private static int count(final View v, final Class<?> type) {
		int n = type.isInstance(v) ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			n += count(((ViewGroup) v).getChildAt(i), type);
		}
		return n;
	}

	/**
	 * Depth-first search that stops at the first TextView containing the part.
	 */
	private static boolean find(final View v, final String part) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (find(((ViewGroup) v).getChildAt(i), part)) {
					return true;
				}
			}
		}
		return false;
	}
}
