/*
 * Drives the general settings page the way a user reaches it. Each test registers widgets with
 * putWidget, opens the settings activity by a simulated widget tap and switches to the general
 * page. It then clicks preferences and reads back per-widget preference files through prefs(id)
 * and app-wide values through PreferenceControl. Saved settings live in preference files with
 * negative ids, and their names are kept as a JSON map from id to name under
 * pref_key_save_id_names in the common preferences.
 */
package com.selrato.myowncalendar.preference;

import static com.selrato.myowncalendar.SettingsPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.SettingFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** B8: the general page, opened from the drawer of the settings a widget tap starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeneralPageTest {
	/**
	 * Marker setting: tests write a distinct value under this key and check whether a copy, save
	 * or import carried it over.
	 */
	private static final String COLOR = "pref_key_time_string_color";

	@Before
	public void setUp() {
		// Starts every test from a fresh process state, so no widgets or saved names remain from
		// earlier tests; this is why the first save in each test lands on id -2.
		newProcess();
	}

	/**
	 * Taps the widget to open its settings activity, then switches that activity to the general
	 * page.
	 */
	private SettingsFragmentGeneral open(int id) {
		return openPage(tapWidget(id), "subcategory_general");
	}

	@Test
	public void optInIsKeptAppWideAndNotInTheWidgetFile() {
		putWidget(301);
		SettingsFragmentGeneral page = open(301);

		// Clicking twice toggles the opt-in on and then off. The value lives in app-wide state, so
		// the widget's own preference file must never gain the key.
		click(page, "optin_ga");
		assertTrue(PreferenceControl.getOptInGA());
		assertFalse(prefs(301).contains("optin_ga"));
		click(page, "optin_ga");
		assertFalse(PreferenceControl.getOptInGA());
		// the foreground option is for API levels below 18 only
		assertNull(page.findPreference("service_foreground"));
	}

	@Test
	public void copiesTheSettingsOfAnotherWidget() {
		putWidget(302);
		putWidget(303);
		// Widget 302 is the source and carries the marker colour plus its own size and id. The
		// copy can then be checked to take the colour but leave size and id alone.
		prefs(302).edit().putInt(COLOR, 0xff00ff00).putInt("pref_key_widget_size_w", 200).putInt("widget_id", 302).commit();
		prefs(303).edit().putInt("pref_key_widget_size_w", 294).putInt("widget_id", 303).commit();
		SettingsFragmentGeneral page = open(303);
		SettingFragmentActivity activity = (SettingFragmentActivity) page.getActivity();

		// The copy preference opens the select-setting dialog, and choosing the page labelled with
		// the other widget's id copies its values into widget 303's file.
		click(page, "pref_key_shared_from_id");
		choose(activity, "select_setting_dialog", "Widget id: 302");

		assertEquals(0xff00ff00, prefs(303).getInt(COLOR, 0));
		// the widget keeps its own size and id
		assertEquals(294, prefs(303).getInt("pref_key_widget_size_w", 0));
		assertEquals(303, prefs(303).getInt("widget_id", 0));
		// Reconfiguring must still succeed for the widget after its file has been overwritten.
		assertNotNull(reconfigure(303));
	}

	@Test
	public void savesAsANamedSettingAndAsksBeforeOverwriting() {
		putWidget(304);
		prefs(304).edit().putInt(COLOR, 0xff0000ff).commit();
		SettingsFragmentGeneral page = open(304);

		// A first save under a new name needs no confirmation, so saveAs returns no dialog. The
		// save takes id -2 and copies the widget's colour into that file.
		assertNull(saveAs(page, "Night"));
		assertEquals("{\"-2\":\"Night\"}", PreferenceControl.getCommonPreferences().getString("pref_key_save_id_names", ""));
		assertEquals(0xff0000ff, prefs(-2).getInt(COLOR, 0));

		prefs(304).edit().putInt(COLOR, 0xffff0000).commit();
		// Saving again under an existing name returns a confirmation instead of saving, and its
		// message quotes the name.
		AlertDialog confirm = saveAs(page, "Night");
		assertTrue(((TextView) shadowOf(confirm).getView()).getText().toString().contains("\"Night\""));
		// Declining leaves the earlier saved colour in file -2.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(0xff0000ff, prefs(-2).getInt(COLOR, 0));

		confirm = saveAs(page, "Night");
		// Accepting overwrites file -2 in place, so the name map still holds a single entry and
		// the name keeps its id.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0xffff0000, prefs(-2).getInt(COLOR, 0));
		assertEquals("{\"-2\":\"Night\"}", PreferenceControl.getCommonPreferences().getString("pref_key_save_id_names", ""));
	}

	@Test
	public void copiesASavedSettingBack() {
		putWidget(305);
		prefs(305).edit().putInt(COLOR, 0xff0000ff).commit();
		SettingsFragmentGeneral page = open(305);
		// Saves the first colour as Day, then changes the widget so that copying back can be seen.
		saveAs(page, "Day");
		prefs(305).edit().putInt(COLOR, 0xffff0000).commit();

		click(page, "pref_key_shared_from_id");
		// Saved settings are offered in the same dialog as other widgets, labelled "Saved: " plus
		// the name.
		choose((SettingFragmentActivity) page.getActivity(), "select_setting_dialog", "Saved: Day");

		assertEquals(0xff0000ff, prefs(305).getInt(COLOR, 0));
	}

	@Test
	public void atMostFiveSavesAndAnEmptyNameSavesNothing() {
		putWidget(306);
		SettingsFragmentGeneral page = open(306);
		// An empty name saves nothing, leaving the name map unset, and a message asks for a name
		// instead.
		saveAs(page, "");
		assertEquals("", PreferenceControl.getCommonPreferences().getString("pref_key_save_id_names", ""));
		assertTrue(shows(page.getActivity().getWindow().getDecorView(), "Enter a name to save the setting."));

		// Each save is made while the preference is still enabled, and the ids count down from -2
		// to -6.
		for (int i = 1; i <= 5; i++) {
			assertTrue(page.findPreference("pref_key_save_as").isEnabled());
			saveAs(page, "S" + i);
		}
		// After the fifth save the preference disables itself and its summary states the limit.
		assertFalse(page.findPreference("pref_key_save_as").isEnabled());
		assertEquals("You can save at most 5 settings.", page.findPreference("pref_key_save_as").getSummary());
		// The lowest key is -6, the fifth id handed out when counting down from -2.
		assertEquals(-6, PreferenceControl.getSavedSettingNames().keyAt(0));
	}

	@Test
	public void importsTheSettingsCarriedInAClockPng() throws Exception {
		putWidget(307);
		putWidget(308);
		prefs(307).edit().putInt(COLOR, 0xff00ff00).commit();
		// Builds widget 307's clock PNG with its preferences embedded and writes it to the cache
		// directory, so the picker can answer with a file Uri.
		byte[] png = MyOwnCalendarProvider.getWidgetViewControl(307).getClockPngDataWithPreference();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clock.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(png);
		out.close();
		SettingsFragmentGeneral page = open(308);
		SettingFragmentActivity activity = (SettingFragmentActivity) page.getActivity();

		click(page, "load_from_file");
		// The load preference asks for a PNG through ACTION_GET_CONTENT, and the test answers the
		// way the picker would.
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/png", pick.getType());
		settings.pause().stop(); // the picker covers the settings, which stay for its result
		assertFalse(activity.isFinishing());
		// The result carries the file Uri, and the activity's result handling reads the settings
		// embedded in the PNG.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		settings.start().resume();
		idle();

		assertEquals("load setting successfully", ShadowToast.getTextOfLatestToast());
		// The imported colour arrives, but widget_id keeps the receiving widget's value 308.
		assertEquals(0xff00ff00, prefs(308).getInt(COLOR, 0));
		assertEquals(308, prefs(308).getInt("widget_id", 0));
		assertNotNull(reconfigure(308));
	}

	@Test
	public void aPngWithoutSettingsIsRefused() throws Exception {
		putWidget(309);
		prefs(309).edit().putInt(COLOR, 0xff00ff00).commit();
		// The plain clock file has no settings embedded, so loading it must be refused.
		File plain = MyOwnCalendarProvider.getWidgetViewControl(309).getClockPngFile();
		SettingsFragmentGeneral page = open(309);
		SettingFragmentActivity activity = (SettingFragmentActivity) page.getActivity();

		click(page, "load_from_file");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(plain)));
		idle();

		assertEquals("failed load setting. Select invalid file.", ShadowToast.getTextOfLatestToast());
		// The refused import leaves the widget's own colour untouched.
		assertEquals(0xff00ff00, prefs(309).getInt(COLOR, 0));
	}
}
