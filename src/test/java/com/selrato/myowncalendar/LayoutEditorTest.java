/*
 * Drives the widget's layout editor through Robolectric, reached from the appearance menu of the
 * settings opened for one widget id. The first test switches the custom clock on, shows the hour
 * part, drags it on the preview and checks the JSON of positions and the reconfigure intent. The
 * second test checks the AM/PM row under a 12-hour clock and how the analog switch sets and clears
 * the custom analog part. The SettingsPages helpers open the activity, find pages and preferences,
 * click preferences, run queued main-thread work and trigger the widget redraw. Each test uses its
 * own widget id, so their stored settings stay apart.
 */
package com.selrato.myowncalendar;

import static com.selrato.common.preference.PreferencePagesTest.touch;
import static com.selrato.myowncalendar.SettingsPages.prefs;
import static com.selrato.myowncalendar.SettingsPages.click;
import static com.selrato.myowncalendar.SettingsPages.idle;
import static com.selrato.myowncalendar.SettingsPages.menu;
import static com.selrato.myowncalendar.SettingsPages.open;
import static com.selrato.myowncalendar.SettingsPages.page;
import static com.selrato.myowncalendar.SettingsPages.runReconfigure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrato.myowncalendar.preference.SettingsFragmentAnalog;
import com.selrato.myowncalendar.preference.SettingsFragmentAppearance;
import com.selrato.myowncalendar.preference.SettingsFragmentLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The layout editor (B7), entered from the appearance page of a widget. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutEditorTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Clicks the row view the list has currently laid out at this index and then runs queued
	 * main-thread work. getChildAt counts only the rows on screen, so the position must be one
	 * that is visible.
	 */
	private static void tapRow(final ListView parts, final int position) {
		parts.performItemClick(parts.getChildAt(position), position, position);
		idle();
	}

	@Test
	public void customClockPartIsShownDraggedAndStored() {
		// Widget 81's settings activity, with the layout editor then opened from the appearance
		// menu.
		final SettingFragmentActivity activity = open(81);
		click(menu(activity, "subcategory_appearance"), "layout_editor");
		final SettingsFragmentLayout editor = page(activity);
		final LinearLayout root = editor.getView().findViewById(R.id.LayoutEditorRoot);
		final ListView parts = root.findViewById(R.id.PartsListView);
		// The adapter items are preference keys, and the first row shows the custom-clock switch
		// under its string resource.
		assertEquals("pref_key_is_custom_clock", parts.getAdapter().getItem(0));
		assertEquals(activity.getString(R.string.pref_key_is_custom_clock), ((android.widget.TextView) parts.getChildAt(0)).getText().toString());
		// Part rows stay disabled until the custom clock is on.
		assertFalse(parts.getChildAt(1).isEnabled());

		// custom clock on: the preview frame comes above the list
		tapRow(parts, 0);
		assertTrue(prefs(81).getBoolean("pref_key_is_custom_clock", false));
		assertTrue(parts.getChildAt(1).isEnabled());
		// The cast fails if the editor did not put a FrameLayout first once the clock was switched
		// on.
		final FrameLayout preview = (FrameLayout) root.getChildAt(0);
		runReconfigure(81);

		// show the hour
		final int hourRow = 1;
		assertEquals("custom_show_hour", parts.getAdapter().getItem(hourRow));
		tapRow(parts, hourRow);
		assertTrue(prefs(81).getBoolean("custom_show_hour", false));
		final View hour = preview.findViewWithTag("custom_show_hour");
		assertNotNull(hour);
		assertEquals(View.VISIBLE, hour.getVisibility());
		// Robolectric does not lay views out by itself, so the root is measured and laid out at
		// 320×480 to give the hour view a real position and size.
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 480);
		final int left = hour.getLeft();

		// drag it to the right on the preview
		final float x = hour.getLeft() + hour.getWidth() / 2f, y = hour.getTop() + hour.getHeight() / 2f;
		// Presses at the centre of the hour view in preview coordinates, then moves in 10-pixel
		// steps up to 40 pixels to the right and lifts there.
		touch(preview, MotionEvent.ACTION_DOWN, x, y);
		for (int dx = 10; dx <= 40; dx += 10) {
			touch(preview, MotionEvent.ACTION_MOVE, x + dx, y);
		}
		touch(preview, MotionEvent.ACTION_UP, x + 40, y);
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 480);
		// The view must have moved at least 20 of the 40 pixels, which leaves slack for rounding
		// or clamping. The message shows the before and after left edges.
		assertTrue(left + " -> " + hour.getLeft(), hour.getLeft() >= left + 20);

		// preview: the positions are stored as JSON and the widget is redrawn
		root.findViewById(R.id.PreviewButton).performClick();
		// The "{}" default keeps the parse working when nothing was stored, so a missing entry
		// fails on has() with the stored JSON as its message.
		final JsonObject stored = JsonParser.parseString(prefs(81).getString("custom_parts_positions", "{}")).getAsJsonObject();
		assertTrue(stored.toString(), stored.has("custom_show_hour"));
		final float center = stored.getAsJsonObject("custom_show_hour").getAsJsonObject("mCenter").get("x").getAsFloat();
		// mCenter.x is stored as a fraction of the preview width. For example, a left edge of 150
		// and a width of 40 in a 320-pixel preview give 170/320 ≈ 0.53, within 0.02.
		assertEquals((hour.getLeft() + hour.getWidth() / 2f) / preview.getWidth(), center, 0.02);
		assertTrue(runReconfigure(81).getBooleanExtra("ShowPreview", false));

		// hide it again
		tapRow(parts, hourRow);
		assertFalse(prefs(81).getBoolean("custom_show_hour", true));
		// Hiding keeps the same view in the preview and sets it to GONE, rather than removing it.
		assertEquals(View.GONE, hour.getVisibility());

		// back to the appearance page; the widget is redrawn with the stored layout
		activity.onBackPressed();
		idle();
		assertTrue(page(activity) instanceof SettingsFragmentAppearance);
		runReconfigure(81);
		// After going back and redrawing, the widget's view control still reports the custom
		// clock.
		assertTrue(MyOwnCalendarProvider.getWidgetViewControl(81).isCustomClock());
	}

	@Test
	public void theAmPmRowServesThe12HourClockAndACustomClockGoesBackToDigital() {
		final SettingFragmentActivity activity = open(82);
		// Committed before the editor opens, so the editor sees a 12-hour clock when it builds its
		// rows.
		prefs(82).edit().putBoolean("pref_key_time_24h", false).commit();
		click(menu(activity, "subcategory_appearance"), "layout_editor");
		final ListView parts = ((SettingsFragmentLayout) page(activity)).getView().findViewById(R.id.PartsListView);
		// Switches the custom clock on so the part rows become enabled.
		tapRow(parts, 0);
		int suffix = 0;
		// Searches for the suffix row by key instead of assuming its index. If the key were
		// missing, getItem would run past the end of the adapter and throw.
		while (!"custom_show_suffix".equals(parts.getAdapter().getItem(suffix))) {
			suffix++;
		}
		// getView builds a fresh row, because the suffix row may lie below the visible part of the
		// list.
		assertTrue(parts.getAdapter().getView(suffix, null, parts).isEnabled());
		runReconfigure(82);

		// the custom clock turned analog and back to digital
		activity.onBackPressed();
		idle();
		final SettingsFragmentAnalog analog = menu(activity, "subcategory_analog");
		// The analog switch sets custom_show_analog when turned on and clears it when turned off
		// again.
		click(analog, "pref_key_is_analog");
		assertTrue(prefs(82).getBoolean("custom_show_analog", false));
		click(analog, "pref_key_is_analog");
		assertFalse(prefs(82).getBoolean("custom_show_analog", true));
	}
}
