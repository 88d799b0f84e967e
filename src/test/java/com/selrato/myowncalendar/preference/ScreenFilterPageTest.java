/*
 * Tests the screen filter page, whose values are written to the common preferences rather than to
 * a widget's file. Tests open the functions page from a widget tap and toggle the filter. They set
 * begin and end times through the time dialog, move the intensity bar, tap the colour dialog and
 * choose a target widget. Each step is checked against the stored values and against the live
 * function held at index 0 by MyOwnCalendarProvider's function handler.
 */
package com.selrato.myowncalendar.preference;

import static com.selrato.myowncalendar.SettingsPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.selrato.common.preference.SeekBarPreference;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingFragmentActivity;
import com.selrato.myowncalendar.function.FunctionBase;
import com.selrato.myowncalendar.function.ScreenFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

/** B9: the screen filter page; the filter's settings are app-wide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenFilterPageTest {
	@Before
	public void setUp() {
		newProcess();
		// the filter fades its overlay window in; Robolectric's stand-in animation runner needs a
		// parent view, which a window's root view has not
		ShadowView.setUseRealViewAnimations(true);
	}

	@After
	public void tearDown() {
		ShadowView.setUseRealViewAnimations(false); // no resetter puts it back
	}

	/**
	 * Shortcut to the app-wide preferences, where every filter setting lands.
	 */
	private static SharedPreferences common() {
		return PreferenceControl.getCommonPreferences();
	}

	/** Picks the time in the time preference's dialog. */
	@SuppressWarnings("deprecation")
	private static void pickTime(SettingsFragmentScreenFilter page, String key, int hour, int minute) {
		// Clicking the time preference opens an AlertDialog whose view is a TimePicker. The time
		// is committed only by the positive button, and idle lets the change reach the
		// preferences.
		click(page, key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = (TimePicker) shadowOf(dialog).getView();
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void enableWithTimesAndIntensity() {
		putWidget(501);
		SettingFragmentActivity activity = tapWidget(501);
		SettingsFragmentScreenFilter page = openPage(activity, "subcategory_functions");

		click(page, "func-screenfilter-enable");
		// Enabling starts the overlay permission settings screen, yet the filter is still created,
		// enabled and aimed at the widget that opened the page.
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
		FunctionBase filter = MyOwnCalendarProvider.getFunctionHandler().getFunction(0);
		assertTrue(filter.isEnabled() && filter.isTargetWidget(501));
		assertTrue(common().getBoolean("func-screenfilter-enable", false));
		// Enabled functions are stored as a list of ids, and the screen filter is id 0, the same
		// index getFunction takes.
		assertEquals("0", common().getString("funchandler-enable-func-ids", ""));

		pickTime(page, "func-screenfilter-begin-time", 22, 0);
		// The end time may be earlier than the begin time. Hour and minute are stored under
		// separate keys.
		pickTime(page, "func-screenfilter-end-time", 6, 30);
		assertEquals(22, common().getInt("func-screenfilter-begin-hour", 0));
		assertEquals(6, common().getInt("func-screenfilter-end-hour", 0));
		assertEquals(30, common().getInt("func-screenfilter-end-min", 0));
		// The summary shows the chosen time as hours and minutes, 22 and 0 giving 22:00.
		assertEquals("22:00", page.findPreference("func-screenfilter-begin-time").getSummary());

		SeekBarPreference intensity = (SeekBarPreference) page.findPreference("func-screenfilter-intensity");
		// The seek bar lives in the preference's row view, so the row is built against the page's
		// list to reach it.
		SeekBar bar = (SeekBar) intensity.getView(null, page.getListView()).findViewById(R.id.pref_seekbar);
		bar.setProgress(70);
		// Setting progress alone stores nothing; the value is saved when tracking stops, as at the
		// end of a drag.
		intensity.onStopTrackingTouch(bar);
		assertEquals(70, common().getInt("func-screenfilter-intensity", 0));
	}

	private static void tap(View v, float x, float y) {
		// Sends a down and an up at one point, recycling each event because MotionEvent.obtain
		// draws from a pool.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			long now = SystemClock.uptimeMillis();
			MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
			v.dispatchTouchEvent(ev);
			ev.recycle();
		}
	}

	@Test
	public void colourResetAndTargetWidget() {
		putWidget(502);
		putWidget(503);
		SettingFragmentActivity activity = tapWidget(502);
		SettingsFragmentScreenFilter page = openPage(activity, "subcategory_functions");
		click(page, "func-screenfilter-enable");

		click(page, "func-screenfilter-color");
		// a tap on the right of the hue ring picks red, a tap on the preview panel below confirms it
		View wheel = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// Tap points are given in dp and scaled by density, so they hit the same parts of the
		// dialog at any screen density.
		float d = activity.getResources().getDisplayMetrics().density;
		tap(wheel, 244 * d, 120 * d);
		tap(wheel, 124 * d, 270 * d);
		assertEquals(Color.RED, common().getInt("func-screenfilter-color", 0));
		// Reset writes ScreenFilter.default_color back under the same key.
		click(page, "func-screenfilter-reset-color");
		assertEquals(ScreenFilter.default_color, common().getInt("func-screenfilter-color", 0));

		click(page, "func-screenfilter-target-wid");
		// The target dialog lists the other widget by id. Choosing it updates the stored id and
		// retargets the live filter.
		choose(activity, "select_widget_dialog", "Widget id: 503");
		assertEquals(503, common().getInt("func-screenfilter-target-wid", 0));
		assertTrue(MyOwnCalendarProvider.getFunctionHandler().getFunction(0).isTargetWidget(503));
		// The target's summary is the chosen widget's time string.
		assertEquals(MyOwnCalendarProvider.getWidgetViewControl(503).calendar.getTimeString(),
				page.findPreference("func-screenfilter-target-wid").getSummary());
	}

	@Test
	public void theSwitchIsAppWideAndOffDropsTheFilter() {
		putWidget(504);
		putWidget(505);
		// Widget 504 turns the filter on, so widget 505's page must show it checked, because the
		// switch is app-wide.
		click((SettingsFragmentScreenFilter) openPage(tapWidget(504), "subcategory_functions"), "func-screenfilter-enable");

		SettingsFragmentScreenFilter page = openPage(tapWidget(505), "subcategory_functions");
		assertTrue(((CheckBoxPreference) page.findPreference("func-screenfilter-enable")).isChecked());
		click(page, "func-screenfilter-enable");
		// Turning the filter off removes the function from the handler and empties the id list,
		// but the last target widget id stays stored.
		assertNull(MyOwnCalendarProvider.getFunctionHandler().getFunction(0));
		assertFalse(common().getBoolean("func-screenfilter-enable", true));
		assertEquals("", common().getString("funchandler-enable-func-ids", null));
		assertEquals(504, common().getInt("func-screenfilter-target-wid", 0));
	}
}
