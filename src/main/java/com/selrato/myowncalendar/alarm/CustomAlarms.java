package com.selrato.myowncalendar.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcel;

import com.selrato.alarm.Alarm;
import com.selrato.alarm.app.Alarms;
import com.selrato.alarm.service.AlarmReceiver;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.AlarmManagerWrapper;
import com.selrato.common.util.LogUtil;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.preference.PreferenceControl;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Alarm times are kept in widget time, which is system time plus that widget's offset. They are
 * turned back into system time when alarms are compared and when handed to the alarm manager.
 */
public final class CustomAlarms extends Alarms {

	// for debug support ///////////////////////////////////////////////////////////////////////////
	private static final String TAG = CustomAlarms.class.getSimpleName();

	// Constructors ////////////////////////////////////////////////////////////////////////////////
	private CustomAlarms() { 
		super();
	}

	/**
	 * getInstance:
	 * @return
	 */
	public static CustomAlarms getInstance() {
		// Created on the first call and reused after that. The instance is held in the base class
		// field.
		if (sInstance == null) {
			sInstance = new CustomAlarms();
		}
		return (CustomAlarms)sInstance;
	}

	// Overriding methods ////////////////////////////////////////////////////////////// Protected ////
	/**
	 * enableAlert:
	 * @param context
	 * @param alarm
	 * @param atTimeInMillis
	 * @param wid
	 */
	@Override
	protected final void enableAlert(Context context, Alarm alarm,
			long atTimeInMillis, int wid) {
		AlarmManagerWrapper alarmManager = new AlarmManagerWrapper(context);

		// disableAlert builds an intent with the same component and action. That match is what
		// lets its cancel remove this PendingIntent.
		Intent intent = new Intent(context, AlarmReceiver.class).setAction("com.selrato.myowncalendar.alarm.ALARM_ALERT");
		// the alarm manager runs on system time, so remove the custom time offset
		long triggerAtMillis = atTimeInMillis - PreferenceControl.getTimeOffset(context, wid);
		// pass the alarm to the receiver as raw parcel data
		Parcel out = Parcel.obtain();
		// The alarm travels as marshalled bytes under "intent.extra.alarm_raw". The receiver must
		// unmarshall it from that key.
		alarm.writeToParcel(out, 0);
		out.setDataPosition(0);
		intent.putExtra("intent.extra.alarm_raw", out.marshall());
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending alert, so only one
		// alert is scheduled at a time.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
																 PendingIntent.FLAG_CANCEL_CURRENT);

		Calendar triggerCalendar = Calendar.getInstance();
		triggerCalendar.setTimeInMillis(triggerAtMillis);
		alarmManager.setAlarmClock(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);

		{
			// The saved text is built from the widget-time value, not from the system trigger
			// time.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(atTimeInMillis);
			String timeString = formatDayAndTime(context, calendar, alarm.widget_id);
			saveNextAlarm(context, timeString);
		}
	}

	/**
	 * disableAlert:
	 * @param context
	 */
	@Override
	protected final void disableAlert(Context context) {
		AlarmManagerWrapper alarmManager = new AlarmManagerWrapper(context);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, AlarmReceiver.class)
					.setAction("com.selrato.myowncalendar.alarm.ALARM_ALERT"),
					PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.cancel(pendingIntent);
		saveNextAlarm(context, "");
	}

	/**
	 * calculateNextAlert: Finds the next alarm to fire from a list of alarms.
	 * @param context
	 * @return
	 */
	@Override
	protected final Alarm calculateNextAlert(final Context context, int widgetId, boolean isSilentCall) {
		Alarm alarm = null;
		SharedPreferences prefs = MultiPreferences.getSharedPreference(context);
		// now is in system time; each a.time is in its own widget's time, so it is compared less
		// that widget's offset. For example, an offset of 3,600,000 ms puts the widget one hour ahead.
		long now = System.currentTimeMillis();
		
		Set<Alarm> allAlarms = new HashSet();
		
		// snoozed alarms
		{
			// Snooze ids are stored as strings. An id that will not parse, or has no matching row,
			// is logged and skipped.
			Set<String> snoozedIds = MultiPreferences.getStringSet(prefs, "snooze_ids", new HashSet<String>());
			for (String snoozeId : snoozedIds) {
				try {
					int id = Integer.parseInt(snoozeId);
					Alarm a = getAlarm(context.getContentResolver(), id); 
					// don't add if null -- an unused setting
					if (a != null) {
						allAlarms.add(a);
					}
				} catch (Exception e) {
					// Can't parse snooze id, or wrong database row
					LogUtil.e(TAG, "calculateNextAlert", e);
				}
			}
		}

		// stored alarms whose widget still exists
		{
			Cursor cursor = getAlarmsCursor(context.getContentResolver());
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						do {
							try {
								Alarm a = new Alarm(cursor);
								// Alarms whose widget no longer exists are left out here, not
								// disabled.
								if (MyOwnCalendarProvider.hasWidget(a.widget_id)) {
									allAlarms.add(a);
								}
							} catch (Exception e) {
								// because this alarm will not be enabled here.
								LogUtil.e(TAG, "calculateNextAlert", e);
							}
						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}
		}

		long minTime = Long.MAX_VALUE;
		for (Alarm a : allAlarms) {
			// A time of 0 means not yet calculated. A silent call recalculates every alarm.
			if (a.time == 0 || isSilentCall) {
				a.time = calculateAlarm(context, a);
			}

			// This runs after the recalculation, so a snooze adjustment is not overwritten by it.
			updateAlarmTimeForSnooze(prefs, a);

			// expire check
			long offset = PreferenceControl.getTimeOffset(context, a.widget_id);
			if (a.time - offset < now) {
				LogUtil.w(TAG, "Disabling expired alarm set for " + LogUtil.formatTime(a.time - offset)+" < "+LogUtil.formatTime(now));

				// Expired alarm, disable it and move along.
				enableAlarmInternal(context, a, false);
			} else {
				// Update the nearest alarm.
				if (a.time - offset < minTime) {
					// A strict < keeps the first alarm seen when times are equal. HashSet order
					// decides which one that is.
					minTime = a.time - offset;
					alarm = a;
				}
			}
		}
		// Returns null when no alarm lies in the future.
		return alarm;
	}

	/**
	 * calculateAlarm:
	 * @param context
	 * @param a
	 * @return
	 */
	@Override
	protected final long calculateAlarm(Context context, Alarm a) {
		return calculateAlarm(context, a.widget_id, a.hour, a.minutes, a.daysOfWeek)
			.getTimeInMillis();
	}

	/**
	 * calculateAlarm:
	 * @param widgetId
	 * @param hour
	 * @param minutes
	 * @param daysOfWeek
	 * @return
	 */
	@Override
	public final Calendar calculateAlarm(Context context, int widgetId, int hour, int minutes,
										 Alarm.DaysOfWeek daysOfWeek) {
		// start with now
		Calendar calendar = Calendar.getInstance();
		// Starts from widget time, not system time.
		calendar.setTimeInMillis(System.currentTimeMillis() + PreferenceControl.getTimeOffset(context, widgetId));

		int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
		int nowMinute = calendar.get(Calendar.MINUTE);

		// user のタイムで カレンダーを設定 for custom time
		// if alarm is behind current time, advance one day
		if (hour < nowHour  ||
				hour == nowHour && minutes <= nowMinute) {
			// A time equal to the current minute counts as past. At 07:30, an alarm for 07:30 goes
			// to tomorrow, while one for 07:31 stays today. The day is added before the fields are
			// set, so month and year rollover is left to Calendar.
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		int addDays = daysOfWeek.getNextAlarm(calendar);
		// Only a positive result moves the date forward to the next enabled weekday.
		if (addDays > 0) calendar.add(Calendar.DAY_OF_WEEK, addDays);
		return calendar;
	}

	/**
	 * getCurrentMilliSec: カスタムの時間情報の取得
	 * @return custom milli sec
	 */
	@Override
	public final long getCurrentMilliSec(Context context, int widget_id) {
		return System.currentTimeMillis() + PreferenceControl.getTimeOffset(context, widget_id);
	}

	/**
	 * saveNextAlarm: does nothing because this is not the system alarm.
	 * @param context
	 * @param timeString
	 */
	@Override
	protected final void saveNextAlarm(final Context context, String timeString) {
	}

	/**
	 * get24HourMode:
	 * @param context
	 * @param wid
	 * @return
	 */
	@Override
	public final boolean get24HourMode(Context context, int wid) {
		return PreferenceControl.getTimeIs24h(context, wid);
	}
		
}
