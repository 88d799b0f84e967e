/*
 * Opens InitialWizardActivity as the configure activity of a 2x2 widget through HomeScreen, with a
 * distinct id per test, so the per-widget preferences and the provider's static widget controls of
 * different tests stay apart. press clicks a view and then draws a second of frames, so the
 * ViewPager's scroll has finished before a page is read. Results are checked in the widget's
 * preferences, the provider's widget control, the activity result, the widget's clock bitmap and
 * the next scheduled alarm.
 */
package com.selrato.myowncalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrato.common.preference.MultiPreferences;
import com.selrato.myowncalendar.date.CustomCalendar;
import com.selrato.myowncalendar.wizard.ColorAndBackgroundSettingFragment;
import com.selrato.myowncalendar.wizard.InitialWizardActivity;
import com.selrato.myowncalendar.wizard.LastIntroductionFragment;
import com.selrato.myowncalendar.wizard.SelectDateLocaleFragment;
import com.selrato.myowncalendar.wizard.SelectFontFragment;
import com.selrato.myowncalendar.wizard.UIBuilder;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/** A1: the host opens the wizard for a new widget; Finish sets it up, Cancel or Back removes it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InitialWizardTest {
	/**
	 * JUnit makes a new instance for every test, so each test has its own HomeScreen.
	 */
	private final HomeScreen home = new HomeScreen();
	/**
	 * Set by open and replaced by the test after a recreate.
	 */
	private Activity activity;

	private ActivityController<? extends Activity> open(int id) throws Exception {
		AppWidgetProviderInfo info = home.bind(id, MyOwnCalendarProvider2_2.class);
		ActivityController<? extends Activity> wizard = home.configure(id, info);
		activity = wizard.get();
		return wizard;
	}

	private Bitmap preview() {
		// The wizard's clock preview; switching the clock type replaces its Bitmap object.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewClock)).getDrawable()).getBitmap();
	}

	private void press(int button) throws Exception {
		activity.findViewById(button).performClick();
		home.showFrames(activity.getWindow().getDecorView());
	}

	private String pageCounter() {
		return ((TextView) activity.findViewById(R.id.bottomText)).getText().toString();
	}

	/**
	 * The font list's adapter is cast to ArrayAdapter<String> without a type check.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void finishAfterTheFivePagesSetsUpDrawsAndTicks() throws Exception {
		open(311);
		SharedPreferences prefs = MultiPreferences.getSharedPreference(activity, 311);
		assertEquals("1/5", pageCounter());
		Bitmap digital = preview();
		assertNotNull(digital);

		press(R.id.radioAnalogClock);
		assertTrue(prefs.getBoolean("pref_key_is_analog", false));
		// Compares identity: choosing analog must put a different Bitmap in the preview.
		assertNotSame("the preview follows the choice", digital, preview());

		Class<?>[] pages = { SelectDateLocaleFragment.class, SelectFontFragment.class,
				ColorAndBackgroundSettingFragment.class, LastIntroductionFragment.class };
		ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
		for (int page = 0; page < pages.length; page++) {
			press(R.id.dialog_button_next);
			// Loop step 0 is the second page, so the counter runs from "2/5" to "5/5".
			assertEquals((page + 2) + "/5", pageCounter());
			assertEquals(pages[page], ((InitialWizardActivity) activity).getFragment().getClass());
			if (page == 0) {
				((CheckBox) pager.findViewById(R.id.showDateCheckbox)).setChecked(false);
				assertFalse(prefs.getBoolean("pref_key_show_date", true));
				// the widget's locale (the system's) is the one checked; the user picks another
				ListView locales = (ListView) pager.findViewById(R.id.localeListView);
				// Position 0 is the widget's current locale and starts out checked; position 1 is
				// then chosen.
				assertTrue(((CheckedTextView) locales.getAdapter().getView(0, null, locales).findViewById(R.id.text1)).isChecked());
				locales.performItemClick(locales.getAdapter().getView(1, null, locales), 1, 1);
				assertEquals(CustomCalendar.getLocaleList()[1], prefs.getString("pref_key_locale", null));
			} else if (page == 1) {
				// the fonts in assets/ttf are listed by name
				ListView fonts = (ListView) pager.findViewById(R.id.fontListView);
				// Looks up the row by font name, so the test does not depend on the list's order.
				int serif = ((ArrayAdapter<String>) fonts.getAdapter()).getPosition("DejaVuSerif");
				fonts.performItemClick(fonts.getAdapter().getView(serif, null, fonts), serif, serif);
				assertEquals("DejaVuSerif", prefs.getString("pref_key_text_font", null));
			}
		}
		Button finish = (Button) activity.findViewById(R.id.dialog_button_next);
		assertEquals(activity.getString(R.string.finish), finish.getText());
		finish.performClick();
		// Finish starts work for the widget; running the system draws the widget and schedules its
		// tick.
		home.runSystem();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(311, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(prefs.getBoolean("widget_init_success", false));
		assertTrue(MyOwnCalendarProvider.getWidgetViewControl(311).isAnalog());
		assertNotNull(home.clock(311));
		// The next alarm is the clock's tick, and its PendingIntent carries widget id 311.
		ShadowAlarmManager.ScheduledAlarm tick = shadowOf(
				(AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(311, shadowOf(tick.operation).getSavedIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void aWizardBroughtBackOrRecreatedKeepsItsWidgetAndItsPages() throws Exception {
		ActivityController<? extends Activity> wizard = open(315);
		SharedPreferences prefs = MultiPreferences.getSharedPreference(activity, 315);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
		// a page that is not loaded yet is removed (from the page list that every wizard of the
		// process shares, so the test puts it back at the end)
		Field builder = InitialWizardActivity.class.getDeclaredField("uiBuilder");
		builder.setAccessible(true);
		((UIBuilder) builder.get(activity)).removeItem(4);
		// A static field, so it is read with a null instance in the finally block.
		Field pageList = UIBuilder.class.getDeclaredField("fragmentClasses");
		pageList.setAccessible(true);
		try {
			// One page removed from five leaves 4.
			assertEquals(4, pager.getAdapter().getCount());

			// the app goes to the background and comes back: the clock type still switches
			press(R.id.radioAnalogClock);
			// A background and foreground round trip between the two clock choices; the digital
			// choice must still reach the preferences.
			wizard.pause().stop().restart().start().resume();
			home.showFrames(activity.getWindow().getDecorView());
			press(R.id.radioDigitalClock);
			assertFalse(prefs.getBoolean("pref_key_is_analog", true));

			// the screen turns on the colour page: the widget keeps what was set, and the page has
			// one settings list
			for (int page = 0; page < 3; page++) {
				press(R.id.dialog_button_next);
				if (page == 0) {
					((CheckBox) pager.findViewById(R.id.showDateCheckbox)).setChecked(false);
				}
			}
			// From the first page, three Next presses reach the colour page, where the activity is
			// rebuilt.
			activity = wizard.recreate().get();
			home.showFrames(activity.getWindow().getDecorView());
			assertFalse(prefs.getBoolean("pref_key_show_date", true));
			pager = (ViewPager) activity.findViewById(R.id.view_pager);
			// A recreated colour page must not stack a second settings list under prefFragment.
			assertEquals(1, ((ViewGroup) pager.findViewById(R.id.prefFragment)).getChildCount());
		} finally {
			((List<Object>) pageList.get(null)).add(LastIntroductionFragment.class);
		}
	}

	@Test
	public void cancelOnTheFirstPageDeletesTheWidget() throws Exception {
		open(312);
		// On the first page the prev button is Cancel.
		activity.findViewById(R.id.dialog_button_prev).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertNull(MyOwnCalendarProvider.getWidgetViewControl(312));
		// Cancel leaves no widget control and no init_preference_ver entry for id 312.
		assertFalse(MultiPreferences.getSharedPreference(activity, 312).contains("init_preference_ver"));
	}

	@Test
	public void backReturnsThroughThePagesThenCancelsAndDestroyingAnUnfinishedWizardDeletes() throws Exception {
		ActivityController<? extends Activity> wizard = open(313);
		// One page forward, so the first Back only returns to "1/5"; the second Back cancels.
		press(R.id.dialog_button_next);
		activity.onBackPressed();
		home.showFrames(activity.getWindow().getDecorView());
		assertEquals("1/5", pageCounter());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertNull(MyOwnCalendarProvider.getWidgetViewControl(313));

		// the wizard is closed another way (the host goes away): the widget goes with it
		wizard = open(314);
		// Destroyed without Finish or Cancel, the wizard still removes widget 314 and its
		// widget_id entry.
		wizard.pause().stop().destroy();
		assertNull(MyOwnCalendarProvider.getWidgetViewControl(314));
		assertFalse(MultiPreferences.getSharedPreference(activity, 314).contains("widget_id"));
	}
}
