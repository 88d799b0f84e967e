/*
 * Drives the date, analog and overlay settings pages the way a user would. Each test opens the
 * settings for a newly bound widget through SettingsPages.open and picks a page from the drawer
 * menu. It then taps rows and fills dialogs, and checks both the widget's own preference file and
 * the live WidgetViewControl that the provider keeps for that id. A change that must reach the
 * drawn widget is followed by runReconfigure, which asserts that the update service was started
 * for the id and then runs it.
 */
package com.selrato.myowncalendar;

import static com.selrato.myowncalendar.SettingsPages.prefs;
import static com.selrato.myowncalendar.SettingsPages.button;
import static com.selrato.myowncalendar.SettingsPages.click;
import static com.selrato.myowncalendar.SettingsPages.idle;
import static com.selrato.myowncalendar.SettingsPages.menu;
import static com.selrato.myowncalendar.SettingsPages.open;
import static com.selrato.myowncalendar.SettingsPages.runReconfigure;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.selrato.common.widget.CustomDatePickerDialog;
import com.selrato.myowncalendar.date.CustomCalendar;
import com.selrato.myowncalendar.preference.SettingsFragmentAnalog;
import com.selrato.myowncalendar.preference.SettingsFragmentDate;
import com.selrato.myowncalendar.preference.SettingsFragmentOverlay;
import com.selrato.myowncalendar.widget.WidgetViewControl;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The date, analog and overlay pages (B3, B4, B5), opened from a widget; one widget id a test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsDatePagesTest {
	/**
	 * The application whose window manager the overlay test inspects for added views.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Setting the text alone stores nothing; only the positive button commits the
	 * EditTextPreference. The caller must click the row first so that the preference's dialog
	 * exists.
	 */
	private static void type(final EditTextPreference pref, final String text) {
		pref.getEditText().setText(text);
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets any main-looper work posted by the preference's change listener finish before the
		// caller reads the stored value.
		idle();
	}

	@Test
	public void datePageSetsLocaleEraAndOffsetThenClears() {
		final SettingFragmentActivity activity = open(61);
		final SettingsFragmentDate date = menu(activity, "subcategory_date");
		final WidgetViewControl control = MyOwnCalendarProvider.getWidgetViewControl(61);

		final ListPreference locale = (ListPreference) date.findPreference("pref_key_locale");
		// Values and labels line up by index: each locale code in the values has, at the same
		// position, a date-time string formatted by the widget's calendar.
		assertArrayEquals(CustomCalendar.getLocaleList(), locale.getEntryValues());
		assertArrayEquals(control.calendar.getLocaleDateTimeStringList(), locale.getEntries());
		click(date, "pref_key_locale");
		// The list dialog is clicked by position, so the code's index among the entry values
		// selects its row.
		final int ja = Arrays.asList(CustomCalendar.getLocaleList()).indexOf("ja_JP");
		((AlertDialog) locale.getDialog()).getListView().performItemClick(null, ja, ja);
		idle();
		assertEquals("ja_JP", prefs(61).getString("pref_key_locale", null));
		runReconfigure(61);
		// Only the reconfigure run redraws the calendar in the new locale; the assertion message
		// prints the formatted string if the check fails.
		assertTrue(control.calendar.getDateTimeString(), control.calendar.getDateTimeString().contains("日"));

		click(date, "pref_key_show_weekday");
		assertFalse(prefs(61).getBoolean("pref_key_show_weekday", true));
		// After the weekday toggle, the locale labels must still equal the calendar's current
		// list, entry for entry.
		assertArrayEquals(control.calendar.getLocaleDateTimeStringList(), locale.getEntries());

		click(date, "era_name_text");
		type((EditTextPreference) date.findPreference("era_name_text"), "Reiwa");
		assertEquals("Reiwa", date.findPreference("era_name_text").getSummary());
		// Read before the era year is typed, because the stored offset is measured against the
		// current calendar year.
		final int year = Calendar.getInstance().get(Calendar.YEAR);
		click(date, "era_current_year_text");
		type((EditTextPreference) date.findPreference("era_current_year_text"), "7");
		// The offset is the typed era year minus the current year (7 − year), a negative number of
		// years here, with 0 as the default only when the key is missing.
		assertEquals(7 - year, prefs(61).getInt("current_year_offset", 0));
		assertEquals("7", date.findPreference("era_current_year_text").getSummary());

		click(date, "current_date_offset_sec");
		final CustomDatePickerDialog picker = (CustomDatePickerDialog) ShadowDialog.getLatestDialog();
		final Calendar later = Calendar.getInstance();
		later.add(Calendar.DAY_OF_MONTH, 3);
		// Moves the picker to the calendar date three days ahead; month and day come from the same
		// Calendar so month ends roll over correctly.
		picker.getDatePicker().updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Expects 3 × 86400 = 259200 s, within 3600 s either way, so the exact second of the day
		// at which the offset is taken does not matter.
		assertEquals(3 * 86400, prefs(61).getLong("current_date_offset_sec", 0), 3600);
		// back closes the picker without a date
		click(date, "current_date_offset_sec");
		// A year further ahead is dialled in and then abandoned, so an unchanged offset shows that
		// back stored nothing.
		final CustomDatePickerDialog cancelled = (CustomDatePickerDialog) ShadowDialog.getLatestDialog();
		cancelled.getDatePicker().updateDate(later.get(Calendar.YEAR) + 1, later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
		cancelled.onBackPressed();
		idle();
		assertEquals(3 * 86400, prefs(61).getLong("current_date_offset_sec", 0), 3600);

		// One button resets all four date settings at once. The era year text returns to the
		// current year, which agrees with a year offset of 0 under the offset rule above.
		button(date, "clear_date").performClick();
		assertEquals(0, prefs(61).getLong("current_date_offset_sec", -1));
		assertEquals(0, prefs(61).getInt("current_year_offset", -1));
		assertEquals("", prefs(61).getString("era_name_text", null));
		assertEquals(String.valueOf(year), prefs(61).getString("era_current_year_text", null));
		// The summary is updated along with the stored value, not only the file.
		assertEquals("", date.findPreference("era_name_text").getSummary());
	}

	@Test
	public void analogOptionsAreStoredAndApplied() {
		final SettingFragmentActivity activity = open(62);
		final SettingsFragmentAnalog analog = menu(activity, "subcategory_analog");
		final WidgetViewControl control = MyOwnCalendarProvider.getWidgetViewControl(62);
		// The new-analog option stays disabled until the analog clock itself is switched on.
		assertFalse(analog.findPreference("pref_key_new_analog").isEnabled());

		click(analog, "pref_key_is_analog");
		assertTrue(prefs(62).getBoolean("pref_key_is_analog", false));
		assertTrue(control.isAnalog());
		assertTrue(analog.findPreference("pref_key_new_analog").isEnabled());
		runReconfigure(62);
		// Each key reads false by default, so one click stores true. runReconfigure after every
		// click asserts that each change queued its own service start.
		for (final String key : new String[] { "pref_key_new_analog", "pref_key_hide_analog_dial", "pref_key_hour_emphasis", "pref_key_show_hour" }) {
			click(analog, key);
			assertTrue(key, prefs(62).getBoolean(key, false));
			runReconfigure(62);
		}
	}

	@Test
	public void overlayAsksThePermissionAndFollowsThePosition() {
		final SettingFragmentActivity activity = open(63);
		final SettingsFragmentOverlay overlay = menu(activity, "subcategory_overlay");
		final View clock = MyOwnCalendarProvider.getWidgetViewControl(63).getView();
		// The shadow window manager records every view added as its own window, which is where the
		// overlay clock goes.
		final ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));

		click(overlay, "pref_key_overlay");
		assertTrue(prefs(63).getBoolean("pref_key_overlay", false));
		// The permission request goes out through startActivityForResult with request code 3001,
		// and the clock is already among the windows right after the click.
		final ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
		assertEquals(3001, ask.requestCode);
		List<View> shown = windows.getViews();
		assertTrue(shown.contains(clock));

		click(overlay, "pref_key_overlay_gravity");
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(R.id.radio_br)).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, prefs(63).getInt("pref_key_overlay_gravity", 0));
		shown = windows.getViews();
		// The window's layout params carry the stored gravity; the clock is looked up by identity
		// in the current window list.
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((WindowManager.LayoutParams) shown.get(shown.indexOf(clock)).getLayoutParams()).gravity);

		// A second click turns the overlay off and takes the clock's window away.
		click(overlay, "pref_key_overlay");
		assertFalse(windows.getViews().contains(clock));
	}
}
