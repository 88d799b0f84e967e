/*
 * Exercises what a placed widget does on its own, entering through the doors the system uses.
 * These are binds and broadcasts delivered through the HomeScreen helper, update-service intents
 * carried by AlarmManager ticks, the screen saver, and clicks on the rendered widget. put writes a
 * finished setup into the id's preference file before binding, so the provider draws the widget
 * right away. A tick is found among ShadowAlarmManager's scheduled alarms by service class and
 * widget id. fire sets the system clock to the tick's time before firing it, so the app reads a
 * matching time.
 */
package com.selrato.myowncalendar;

import static com.selrato.myowncalendar.SettingsPages.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selrato.alarm.Alarm;
import com.selrato.myowncalendar.function.FunctionHandler;
import com.selrato.myowncalendar.function.ScreenFilter;
import com.selrato.myowncalendar.preference.PreferenceControl;
import com.selrato.myowncalendar.widget.WidgetViewControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The widget's jobs A2-A11, each from the entry the system uses: provider broadcasts, the tick
 * alarm's service intent, the screen saver, taps on the widget. Every test has its own widget ids
 * (the provider keeps its views for the whole process); the app reads Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.selrato.myowncalendar")
public class WidgetJobsTest {
	/**
	 * One helper per test instance; the application and the alarm shadow are both taken from it.
	 */
	private final HomeScreen home = new HomeScreen();
	private final Application app = home.app;
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/** A widget whose setup finished with these settings (key, value pairs), bound and updated. */
	private WidgetViewControl put(int id, Class<?> provider, Object... settings) throws Exception {
		// Settings come as key/value pairs dispatched by value type. 30L is stored as a long,
		// while 30 would go to putInt, and any type other than Boolean, Integer or Long is cast to
		// String. An odd-length array runs past its end.
		SharedPreferences.Editor editor = prefs(id).edit().putInt("init_preference_ver", 2)
				.putBoolean("widget_init_success", true);
		for (int i = 0; i < settings.length; i += 2) {
			String key = (String) settings[i];
			Object value = settings[i + 1];
			if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			} else {
				editor.putString(key, (String) value);
			}
		}
		// Committed before binding so that the first draw reads the settings.
		editor.commit();
		home.bind(id, provider);
		return MyOwnCalendarProvider.getWidgetViewControl(id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The widget's pending tick, or null. */
	private ShadowAlarmManager.ScheduledAlarm tick(int id) {
		// Returns the first scheduled alarm whose saved intent targets a class ending in
		// MyClockUpdateService and carries this widget id.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().endsWith("MyClockUpdateService")
					&& intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == id) {
				return alarm;
			}
		}
		return null;
	}

	/** The clock reaches the tick's time and AlarmManager fires it. */
	private void fire(ShadowAlarmManager.ScheduledAlarm tick) throws Exception {
		// The clock is set to the trigger time first, so the work run by home.runSystem sees the
		// time at which the alarm was due.
		SystemClock.setCurrentTimeMillis(tick.triggerAtTime);
		alarms.fireAlarm(tick);
		home.runSystem();
	}

	/** The views the app has added to windows of their own (overlays). */
	private java.util.List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/** A part's stored position: centred at x, 40 % of the width and 60 % of the height. */
	private static String part(float x) {
		// Width and height are fractions of the widget. part(0.25f) spans 0.25 ± 0.2, that is 0.05
		// to 0.45 of the width, entirely in the left half, while part(0.75f) spans 0.55 to 0.95.
		return "{\"mWidth\":0.4,\"mHeight\":0.6,\"mAngle\":0,\"mCenter\":{\"x\":" + x
				+ ",\"y\":0.5},\"mRect\":{},\"mRectRotated\":{}}";
	}

	/**
	 * Counts pixels with red above 200 and green below 80; blue is ignored.
	 */
	private static int reddish(Bitmap bitmap) {
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int pixel = bitmap.getPixel(x, y);
				count += Color.red(pixel) > 200 && Color.green(pixel) < 80 ? 1 : 0;
			}
		}
		return count;
	}

	@After
	public void animationsAsTheyWere() {
		// Restores the default after each test, because the screen-filter test switches real view
		// animations on.
		ShadowView.setUseRealViewAnimations(false);
	}

	@Test
	public void showsTheTimeDateAndWeekdayInTheChosenLocaleDigitalAnalogAndCustom() throws Exception {
		// A 4x2 widget using the German locale and a 24-hour clock.
		View digital = put(401, MyOwnCalendarProvider4_2.class, "pref_key_locale", "de", "pref_key_time_24h", true)
				.getView();
		Date now = new Date(ShadowSystem.currentTimeMillis());
		// The time reads HH:mm and the date reads the short weekday, a space, then the medium
		// date, all in German.
		assertEquals(new SimpleDateFormat("HH:mm", Locale.GERMAN).format(now), text(digital, R.id.TimeTextParts));
		assertEquals(new SimpleDateFormat("E", Locale.GERMAN).format(now) + " "
				+ DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN).format(now), text(digital, R.id.DateTextParts));
		assertEquals(home.widget(401).getWidth(), 294);

		// With the weekday off, the date text is only the medium date in the default locale.
		View analog = put(402, MyOwnCalendarProvider2_2.class, "pref_key_is_analog", true, "pref_key_show_weekday", false)
				.getView();
		assertNotNull(analog.findViewById(R.id.AnalogClockParts));
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(now), text(analog, R.id.DateTextParts));

		// the parts the layout editor shows, where it put them: the minute on the left, the weekday on the right
		View custom = put(403, MyOwnCalendarProvider4_2.class, "pref_key_is_custom_clock", true,
				"custom_show_minute", true, "custom_show_date_weekday", true, "custom_parts_positions",
				"{\"custom_show_minute\":" + part(0.25f) + ",\"custom_show_date_weekday\":" + part(0.75f) + "}").getView();
		// Custom parts are tagged with their preference keys.
		View minute = custom.findViewWithTag("custom_show_minute");
		View weekday = custom.findViewWithTag("custom_show_date_weekday");
		assertEquals(new SimpleDateFormat("mm").format(now), ((TextView) minute).getText().toString());
		assertEquals(new SimpleDateFormat("E").format(now), ((TextView) weekday).getText().toString());
		assertTrue(minute.getRight() <= custom.getWidth() / 2 && weekday.getLeft() >= custom.getWidth() / 2);
	}

	@Test
	public void theMinuteTickAdvancesTheClockAndSetsTheNextTickOnTheClocksPhase() throws Exception {
		// the widget runs 30 s ahead of the system clock
		WidgetViewControl control = put(411, MyOwnCalendarProvider2_2.class, "time_offset_sec", 30L);
		String before = text(control.getView(), R.id.TimeTextParts);
		ShadowAlarmManager.ScheduledAlarm tick = tick(411);
		// The first tick is scheduled within the next minute.
		assertTrue(tick.triggerAtTime > ShadowSystem.currentTimeMillis());
		assertTrue(tick.triggerAtTime <= ShadowSystem.currentTimeMillis() + 60_000);

		fire(tick);

		// Firing moves the clock to the tick, past the widget's minute turn, so the drawn time
		// changes.
		assertNotEquals(before, text(control.getView(), R.id.TimeTextParts));
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.selrato.myowncalendar.REFRESH".equals(i.getAction())));
		ShadowAlarmManager.ScheduledAlarm next = tick(411);
		// With a 30 s offset, the widget's minute turns when the system seconds read 30. A tick at
		// hh:mm:30.050 gives (t + 30 000) % 60 000 = 50, under the 100 ms allowed below.
		assertEquals(tick.triggerAtTime + 60_000, next.triggerAtTime);
		// the tick comes just after the widget's clock turns its minute
		assertTrue((next.triggerAtTime + 30_000) % 60_000 < 100);
	}

	@Test
	public void aTickRestartsALostViewAndRemovesAWidgetWhoseSetupNeverFinished() throws Exception {
		put(412, MyOwnCalendarProvider2_2.class);
		// 413 finished its setup, but this process has no view for it (it was restarted)
		prefs(413).edit().putBoolean("widget_init_success", true).commit();
		// 413 is bound in the shadow manager without any update broadcast, so the provider has no
		// view for it. Its update-service intent is then started the way a tick would start it.
		shadowOf(home.manager).bindAppWidgetId(413, home.install(MyOwnCalendarProvider3_1.class).provider);
		// The PendingIntent's saved intent is started directly as a service.
		app.startService(shadowOf(MyOwnCalendarProvider.getIntentForUpdateService(app, 413,
				MyOwnCalendarProvider3_1.class.getName())).getSavedIntent());
		home.runSystem();
		assertNotNull(MyOwnCalendarProvider.getWidgetViewControl(413));
		assertNotNull(home.clock(413));

		// 412's setup is undone (as by a wizard that never finished): its next tick removes it
		prefs(412).edit().remove("widget_init_success").commit();
		// Once the success flag is gone, the tick removes the widget's view and its stored
		// settings, including widget_id.
		fire(tick(412));
		assertNull(MyOwnCalendarProvider.getWidgetViewControl(412));
		assertFalse(prefs(412).contains("widget_id"));
	}

	@Test
	public void aChangedSettingAndTheReconfigureBroadcastRedrawTheWidget() throws Exception {
		put(421, MyOwnCalendarProvider2_2.class);
		// A freshly drawn clock shows no reddish pixels.
		assertEquals(0, reddish(home.clock(421)));

		prefs(421).edit().putInt("pref_key_time_string_color", Color.RED).commit();
		PreferenceControl.sendReconfigure(app, 421, MyOwnCalendarProvider2_2.class.getName());
		home.runSystem();

		// The recoloured time string must show more than 200 reddish pixels after the reconfigure
		// run.
		assertTrue(reddish(home.clock(421)) > 200);
	}

	@Test
	public void aResizeRedrawsAtTheNewSize() throws Exception {
		put(431, MyOwnCalendarProvider2_2.class);
		Bundle options = new Bundle();
		// The new minimum size is 250 x 110.
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
		home.deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
				.setComponent(new ComponentName(app, MyOwnCalendarProvider2_2.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 431).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));

		// dp at density 1; in portrait the height gets 38 % (the cell's real height)
		assertEquals(250, home.clock(431).getWidth());
		assertEquals(151, home.clock(431).getHeight());
		// The new width is also stored in the widget's file.
		assertEquals(250, prefs(431).getInt("pref_key_widget_size_w", 0));
	}

	@Test
	public void deletingTheWidgetRemovesItsSettingsAlarmsAndTick() throws Exception {
		put(441, MyOwnCalendarProvider2_2.class);
		assertNotNull(tick(441));
		// A new widget gets one default alarm row, found by its widget id.
		Cursor defaultAlarm = app.getContentResolver().query(Alarm.Columns.CONTENT_URI, null,
				Alarm.Columns.WIDGET_ID + "=?", new String[] { "441" }, null);
		assertEquals(1, defaultAlarm.getCount());
		defaultAlarm.close();

		home.deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(app, MyOwnCalendarProvider2_2.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 441));

		assertNull(MyOwnCalendarProvider.getWidgetViewControl(441));
		assertNull(tick(441));
		// Deletion removes the view, the pending tick, the preference file's contents and the
		// alarm rows.
		assertFalse(prefs(441).contains("widget_init_success"));
		Cursor left = app.getContentResolver().query(Alarm.Columns.CONTENT_URI, null,
				Alarm.Columns.WIDGET_ID + "=?", new String[] { "441" }, null);
		assertEquals(0, left.getCount());
		left.close();
	}

	@Test
	public void bootTimeZoneAndLocaleBroadcastsRescheduleTheTick() throws Exception {
		put(451, MyOwnCalendarProvider3_2.class);
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
				Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_LOCALE_CHANGED }) {
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(tick(451).operation);
			assertNull(tick(451));
			home.deliver(new Intent(action).setComponent(new ComponentName(app, MyOwnCalendarProvider3_2.class)));
			assertNotNull(action, tick(451));
		}
	}

	@Test
	public void theScreenSaverShowsTheClockAndTicks() throws Exception {
		MyOwnCalendarProvider.MyClockScreenSaver dream = home.dream();
		View screen = dream.getWindow().getDecorView();
		Date now = new Date(ShadowSystem.currentTimeMillis());
		// The screen saver's clock uses the 12-hour h:mm format in the default locale.
		assertEquals(new SimpleDateFormat("h:mm").format(now), text(screen, R.id.TimeTextParts));

		// The screen saver ticks under its own fixed WIDGET_ID.
		fire(tick(MyOwnCalendarProvider.MyClockScreenSaver.WIDGET_ID));
		now = new Date(ShadowSystem.currentTimeMillis());
		assertEquals(new SimpleDateFormat("h:mm").format(now), text(dream.getWindow().getDecorView(), R.id.TimeTextParts));

		dream.onDreamingStopped();
		// When dreaming stops, the screen saver's view control is dropped.
		assertNull(MyOwnCalendarProvider.getWidgetViewControl(MyOwnCalendarProvider.MyClockScreenSaver.WIDGET_ID));
	}

	@Test
	public void theOverlayClockAppearsAtItsGravityAndMovesWithIt() throws Exception {
		WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		WidgetViewControl control = put(461, MyOwnCalendarProvider2_2.class,
				"pref_key_overlay", true, "pref_key_overlay_gravity", Gravity.LEFT | Gravity.TOP);
		assertTrue(windows().contains(control.getView()));
		assertEquals(Gravity.LEFT | Gravity.TOP,
				((WindowManager.LayoutParams) control.getView().getLayoutParams()).gravity);

		prefs(461).edit().putInt("pref_key_overlay_gravity", Gravity.RIGHT | Gravity.BOTTOM).commit();
		PreferenceControl.sendReconfigure(app, 461, MyOwnCalendarProvider2_2.class.getName());
		home.runSystem();

		assertTrue(windows().contains(control.getView()));
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM,
				((WindowManager.LayoutParams) control.getView().getLayoutParams()).gravity);
	}

	@Test
	public void aLauncherCellStartsItsAppAndAFreeCellOpensTheSettings() throws Exception {
		ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
		// A launchable activity is registered so that the package stored under app-launcher1
		// resolves to it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
		put(471, MyOwnCalendarProvider2_2.class, "app-launcher1", "com.example.notes");

		View widget = home.widget(471);
		widget.findViewById(R.id.launcher1).performClick();
		assertEquals(notes, shadowOf(app).getNextStartedActivity().getComponent());
		// launcher4 has no app assigned, so tapping it opens the settings for this widget id.
		widget.findViewById(R.id.launcher4).performClick();
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingFragmentActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(471, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void theScreenFilterLayerShowsBetweenItsBeginAndEndTimes() throws Exception {
		// the layer fades in: Robolectric's stand-in animation runner fails on a window's root view
		ShadowView.setUseRealViewAnimations(true);
		// a new process: the provider makes its function handler at the first update
		Field handlerField = MyOwnCalendarProvider.class.getDeclaredField("functionHandler");
		handlerField.setAccessible(true);
		handlerField.set(null, null);
		WidgetViewControl control = put(481, MyOwnCalendarProvider2_2.class);
		FunctionHandler handler = MyOwnCalendarProvider.getFunctionHandler();
		Time now = control.calendar.getTime();
		Time begin = new Time(now);
		// The window runs from two hours before now to two hours after, wrapping at midnight; at
		// 23:xx, for example, begin is 21 and end is 1.
		begin.hour = (now.hour + 22) % 24;
		Time end = new Time(now);
		end.hour = (now.hour + 2) % 24;
		// what the screen filter page sets: times, full intensity, target widget, on
		handler.setParameter(FunctionHandler.FUNC_SCREEN_FILTER, ScreenFilter.pref_key_begin_time, begin);
		handler.setParameter(FunctionHandler.FUNC_SCREEN_FILTER, ScreenFilter.pref_key_end_time, end);
		handler.setParameter(FunctionHandler.FUNC_SCREEN_FILTER, ScreenFilter.pref_key_intensity, 100);
		handler.setEnabled(FunctionHandler.FUNC_SCREEN_FILTER, true);
		handler.setTargetWidget(FunctionHandler.FUNC_SCREEN_FILTER, 481);

		// The tick at the current time falls inside the window. The layer is the last added window
		// view that has a ColorDrawable background.
		fire(tick(481));
		View layer = null;
		for (View view : windows()) {
			if (view.getBackground() instanceof ColorDrawable) {
				layer = view;
			}
		}
		// Full intensity inside the window gives an alpha of 160.
		assertEquals(160, Color.alpha(((ColorDrawable) layer.getBackground()).getColor()));

		// four hours on the clock is past the end: the layer is clear
		SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 4 * 3600_000L);
		fire(tick(481));
		assertEquals(0, Color.alpha(((ColorDrawable) layer.getBackground()).getColor()));

		// a handler made again takes the functions over: the old one's layer leaves the window
		new FunctionHandler(app);
		assertFalse(windows().contains(layer));
	}
}
