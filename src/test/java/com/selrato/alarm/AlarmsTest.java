package com.selrato.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;

import com.selrato.alarm.app.AlarmAppImpl;
import com.selrato.alarm.app.Alarms;
import com.selrato.alarm.service.AlarmProvider;
import com.selrato.alarm.service.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The library on its own application class; its classes are instrumented, so that their clock is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AlarmAppImpl.class, instrumentedPackages = "com.selrato.alarm")
public class AlarmsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Alarms alarms = AlarmAppImpl.getAlarmInstance();
	private ShadowAlarmManager alarmManager;

	/** local time on a day of June 2024; the 1st is a Saturday */
	static long at(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.JUNE, day, hour, minute);
		return c.getTimeInMillis();
	}

	static Alarm addAlarm(Context context, int hour, int minutes, int days) {
		Alarm alarm = new Alarm(1);
		alarm.hour = hour;
		alarm.minutes = minutes;
		alarm.daysOfWeek = new Alarm.DaysOfWeek(days);
		alarm.enabled = true;
		AlarmAppImpl.getAlarmInstance().addAlarm(context, alarm);
		return alarm;
	}

	@Before
	public void setUp() {
		SystemClock.setCurrentTimeMillis(at(1, 10, 0));
		alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	/** The widget's alarms as stored. */
	public static List<Alarm> widgetAlarms(int widgetId) {
		List<Alarm> list = new ArrayList<Alarm>();
		Cursor cursor = AlarmAppImpl.getAlarmInstance().getWidgetAlarmsCursor(
				RuntimeEnvironment.getApplication().getContentResolver(), widgetId);
		while (cursor.moveToNext()) {
			list.add(new Alarm(cursor));
		}
		cursor.close();
		return list;
	}

	@Test
	public void providerKeepsOneDefaultAlarmPerWidget() {
		// the way the widget provider reaches it
		ContentProviderClient client = context.getContentResolver()
				.acquireContentProviderClient(Alarm.Columns.CONTENT_URI);
		AlarmProvider provider = (AlarmProvider) client.getLocalContentProvider();
		provider.createDefaultAlarm(5);
		provider.createDefaultAlarm(5);
		provider.createDefaultAlarm(6);
		client.close();
		assertEquals(1, widgetAlarms(5).size());
		Alarm alarm = widgetAlarms(5).get(0);
		assertFalse(alarm.enabled);
		assertEquals(7, alarm.hour);
		assertTrue(alarm.daysOfWeek.isRepeatSet());
		assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, alarm.alert);

		alarm.hour = 6;
		alarm.alert = Uri.parse("file:///sdcard/ring.mp3");
		alarms.setAlarm(context, alarm);
		Alarm stored = alarms.getAlarm(context.getContentResolver(), alarm.id);
		assertEquals(6, stored.hour);
		assertEquals(alarm.alert, stored.alert);

		alarms.deleteAllWidgetAlarms(context, 5);
		assertTrue(widgetAlarms(5).isEmpty());
		assertEquals(1, widgetAlarms(6).size());
	}

	@Test
	public void nearestAlarmIsSetInAlarmManagerAndCancelledWhenNoneLeft() throws Exception {
		Alarm soon = addAlarm(context, 11, 30, 0);
		Alarm tomorrow = addAlarm(context, 9, 0, 0);

		assertEquals(1, alarmManager.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm scheduled = alarmManager.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
		assertEquals(at(1, 11, 30), scheduled.triggerAtTime);
		Intent intent = shadowOf(scheduled.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals("com.selrato.myowncalendar.alarm.ALARM_ALERT", intent.getAction());
		byte[] raw = intent.getByteArrayExtra("intent.extra.alarm_raw");
		Parcel in = Parcel.obtain();
		in.unmarshall(raw, 0, raw.length);
		in.setDataPosition(0);
		assertEquals(soon.id, Alarm.CREATOR.createFromParcel(in).id);

		alarms.enableAlarm(context, soon.id, false);
		assertEquals(at(2, 9, 0), alarmManager.peekNextScheduledAlarm().triggerAtTime);

		alarms.deleteAlarm(context, tomorrow.id);
		assertTrue(alarmManager.getScheduledAlarms().isEmpty());
	}

	@Test
	public void alarmTimeIsNextMinuteAheadOnARepeatDay() {
		Alarm.DaysOfWeek once = new Alarm.DaysOfWeek(0);
		Alarm.DaysOfWeek weekdays = new Alarm.DaysOfWeek(0x1f);
		Calendar saturday = Calendar.getInstance();
		saturday.setTimeInMillis(at(1, 10, 0));
		assertEquals(2, weekdays.getNextAlarm(saturday));
		assertEquals(0, new Alarm.DaysOfWeek(Alarm.DaysOfWeek.EVERY_DAY).getNextAlarm(saturday));
		assertEquals(-1, once.getNextAlarm(saturday));

		assertEquals(at(3, 9, 0), alarms.calculateAlarm(context, 1, 9, 0, weekdays).getTimeInMillis());
		// the current minute counts as past
		assertEquals(at(2, 10, 0), alarms.calculateAlarm(context, 1, 10, 0, once).getTimeInMillis());
		assertEquals(at(1, 10, 1), alarms.calculateAlarm(context, 1, 10, 1, once).getTimeInMillis());
	}

	@Test
	public void expiredOneShotAlarmIsTurnedOff() {
		ContentValues values = new ContentValues();
		values.put(Alarm.Columns.HOUR, 8);
		values.put(Alarm.Columns.MINUTES, 0);
		values.put(Alarm.Columns.DAYS_OF_WEEK, 0);
		values.put(Alarm.Columns.ALARM_TIME, at(1, 8, 0));
		values.put(Alarm.Columns.ENABLED, 1);
		values.put(Alarm.Columns.WIDGET_ID, 1);
		Uri uri = context.getContentResolver().insert(Alarm.Columns.CONTENT_URI, values);

		alarms.setNextAlert(context, 1, false);
		assertFalse(alarms.getAlarm(context.getContentResolver(),
				Integer.parseInt(uri.getLastPathSegment())).enabled);
		assertTrue(alarmManager.getScheduledAlarms().isEmpty());
	}

	@Test
	public void resetNextAlarmBroadcastSchedulesStoredAlarms() {
		ContentValues values = new ContentValues();
		values.put(Alarm.Columns.HOUR, 11);
		values.put(Alarm.Columns.MINUTES, 0);
		values.put(Alarm.Columns.DAYS_OF_WEEK, Alarm.DaysOfWeek.EVERY_DAY);
		values.put(Alarm.Columns.ENABLED, 1);
		values.put(Alarm.Columns.WIDGET_ID, 1);
		context.getContentResolver().insert(Alarm.Columns.CONTENT_URI, values);
		assertTrue(alarmManager.getScheduledAlarms().isEmpty());

		// as MyOwnCalendarProvider.resetAlarm sends it
		context.sendBroadcast(new Intent("com.selrato.myowncalendar.RESET_NEXT_ALARM")
				.setPackage("com.selrato.myowncalendar")
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(at(1, 11, 0), alarmManager.peekNextScheduledAlarm().triggerAtTime);
	}
}
