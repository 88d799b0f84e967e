package com.selrato.alarm.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.selrato.alarm.Alarm;
import com.selrato.alarm.service.AlarmReceiver;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.AlarmManagerWrapper;
import com.selrato.common.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The scheduling engine: stores alarms through AlarmProvider, finds the next one to ring and hands
 * it to the alarm manager (one alert at a time, to AlarmReceiver). Times are in widget time, which
 * here is system time; an app shifts it by overriding the time methods.
 */
public class Alarms {

	private static final String TAG = "Alarms";

	public static final String ALARM_ALERT_ACTION = "com.selrato.myowncalendar.alarm.ALARM_ALERT";
	/** the alarm as a Parcelable extra */
	public static final String ALARM_INTENT_EXTRA = "intent.extra.alarm";
	/** the alarm as marshalled Parcel bytes, the form the alarm manager carries */
	public static final String ALARM_RAW_DATA = "intent.extra.alarm_raw";

	/** in the common preferences: the ids of the snoozed alarms, and each one's time */
	private static final String PREF_SNOOZE_IDS = "snooze_ids";
	private static final String PREF_SNOOZE_TIME = "snooze_time_";

	protected static Alarms sInstance;

	protected Alarms() {
	}

	// Storage /////////////////////////////////////////////////////////////////////////////////////
	/** Adds the alarm, sets its id and schedules the next alert. */
	public long addAlarm(Context context, Alarm alarm) {
		Uri uri = context.getContentResolver().insert(Alarm.Columns.CONTENT_URI,
				createContentValues(context, alarm));
		alarm.id = (int) ContentUris.parseId(uri);
		setNextAlert(context, alarm.widget_id, false);
		return alarm.id;
	}

	/** Stores every value of the alarm and schedules the next alert. */
	public void setAlarm(Context context, Alarm alarm) {
		if (!alarm.enabled) {
			clearSnooze(context, alarm.id);
		}
		context.getContentResolver().update(
				ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarm.id),
				createContentValues(context, alarm), null, null);
		setNextAlert(context, alarm.widget_id, false);
	}

	public void enableAlarm(Context context, int id, boolean enabled) {
		Alarm alarm = getAlarm(context.getContentResolver(), id);
		if (alarm != null) {
			enableAlarmInternal(context, alarm, enabled);
			setNextAlert(context, alarm.widget_id, false);
		}
	}

	/** Stores the enabled state (and the time it gives) without scheduling. */
	protected void enableAlarmInternal(Context context, Alarm alarm, boolean enabled) {
		alarm.enabled = enabled;
		if (!enabled) {
			clearSnooze(context, alarm.id);
		}
		ContentValues values = new ContentValues(2);
		values.put(Alarm.Columns.ENABLED, enabled ? 1 : 0);
		values.put(Alarm.Columns.ALARM_TIME, alarmTimeToStore(context, alarm));
		context.getContentResolver().update(
				ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarm.id), values, null, null);
	}

	public void deleteAlarm(Context context, int id) {
		Alarm alarm = getAlarm(context.getContentResolver(), id);
		if (alarm != null) {
			clearSnooze(context, id);
			context.getContentResolver().delete(
					ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id), null, null);
			setNextAlert(context, alarm.widget_id, false);
		}
	}

	public void deleteAllWidgetAlarms(Context context, int widgetId) {
		context.getContentResolver().delete(Alarm.Columns.CONTENT_URI,
				Alarm.Columns.WIDGET_ID + "=?", new String[] { Integer.toString(widgetId) });
		setNextAlert(context, widgetId, false);
	}

	public void deleteAllAlarms(Context context) {
		context.getContentResolver().delete(Alarm.Columns.CONTENT_URI, null, null);
		MultiPreferences.getSharedPreference(context).edit().remove(PREF_SNOOZE_IDS).apply();
		disableAlert(context);
	}

	/** @return the alarm with this id, or null */
	public Alarm getAlarm(ContentResolver resolver, int id) {
		Cursor cursor = resolver.query(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id),
				Alarm.Columns.ALARM_QUERY_COLUMNS, null, null, null);
		Alarm alarm = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				alarm = new Alarm(cursor);
			}
			cursor.close();
		}
		return alarm;
	}

	/** @return the enabled alarms of every widget */
	protected Cursor getAlarmsCursor(ContentResolver resolver) {
		return resolver.query(Alarm.Columns.CONTENT_URI, Alarm.Columns.ALARM_QUERY_COLUMNS,
				Alarm.Columns.ENABLED + "=?", new String[] { "1" }, Alarm.Columns.DEFAULT_SORT_ORDER);
	}

	/** @return all alarms of one widget */
	public Cursor getWidgetAlarmsCursor(ContentResolver resolver, int widgetId) {
		return resolver.query(Alarm.Columns.CONTENT_URI, Alarm.Columns.ALARM_QUERY_COLUMNS,
				Alarm.Columns.WIDGET_ID + "=?", new String[] { Integer.toString(widgetId) },
				Alarm.Columns.DEFAULT_SORT_ORDER);
	}

	private ContentValues createContentValues(Context context, Alarm alarm) {
		ContentValues values = new ContentValues(7);
		values.put(Alarm.Columns.ENABLED, alarm.enabled ? 1 : 0);
		values.put(Alarm.Columns.HOUR, alarm.hour);
		values.put(Alarm.Columns.MINUTES, alarm.minutes);
		values.put(Alarm.Columns.DAYS_OF_WEEK, alarm.daysOfWeek.getCoded());
		values.put(Alarm.Columns.ALARM_TIME, alarmTimeToStore(context, alarm));
		values.put(Alarm.Columns.ALERT, alarm.alert == null ? "" : alarm.alert.toString());
		values.put(Alarm.Columns.WIDGET_ID, alarm.widget_id);
		return values;
	}

	/** A repeating alarm stores 0, so its time is worked out anew each time it is scheduled. */
	private long alarmTimeToStore(Context context, Alarm alarm) {
		return alarm.enabled && !alarm.daysOfWeek.isRepeatSet() ? calculateAlarm(context, alarm) : 0;
	}

	// Scheduling //////////////////////////////////////////////////////////////////////////////////
	/**
	 * Schedules the nearest alert of all alarms, or cancels the alert when none is left.
	 * @param widgetId the widget whose time is "now"
	 * @param isSilentCall true when the widget time may have moved: every alarm time is worked out
	 *        again
	 */
	public void setNextAlert(Context context, int widgetId, boolean isSilentCall) {
		Alarm alarm = calculateNextAlert(context, widgetId, isSilentCall);
		if (alarm != null) {
			enableAlert(context, alarm, alarm.time, alarm.widget_id);
		} else {
			disableAlert(context);
		}
	}

	/** @return the enabled or snoozed alarm that rings next, or null */
	protected Alarm calculateNextAlert(Context context, int widgetId, boolean isSilentCall) {
		SharedPreferences prefs = MultiPreferences.getSharedPreference(context);
		long now = getCurrentMilliSec(context, widgetId);
		Set<Alarm> allAlarms = new HashSet<Alarm>();
		for (String snoozeId : MultiPreferences.getStringSet(prefs, PREF_SNOOZE_IDS, new HashSet<String>())) {
			Alarm a = getAlarm(context.getContentResolver(), Integer.parseInt(snoozeId));
			if (a != null) {
				allAlarms.add(a);
			}
		}
		Cursor cursor = getAlarmsCursor(context.getContentResolver());
		if (cursor != null) {
			while (cursor.moveToNext()) {
				allAlarms.add(new Alarm(cursor));
			}
			cursor.close();
		}
		Alarm alarm = null;
		for (Alarm a : allAlarms) {
			if (a.time == 0 || isSilentCall) {
				a.time = calculateAlarm(context, a);
			}
			updateAlarmTimeForSnooze(prefs, a);
			if (a.time < now) {
				enableAlarmInternal(context, a, false);
			} else if (alarm == null || a.time < alarm.time) {
				alarm = a;
			}
		}
		return alarm;
	}

	protected long calculateAlarm(Context context, Alarm a) {
		return calculateAlarm(context, a.widget_id, a.hour, a.minutes, a.daysOfWeek).getTimeInMillis();
	}

	/** @return the next time (widget time) after now that is hour:minutes on a repeat day */
	public Calendar calculateAlarm(Context context, int widgetId, int hour, int minutes,
			Alarm.DaysOfWeek daysOfWeek) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getCurrentMilliSec(context, widgetId));
		int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
		int nowMinute = calendar.get(Calendar.MINUTE);
		if (hour < nowHour || hour == nowHour && minutes <= nowMinute) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		int addDays = daysOfWeek.getNextAlarm(calendar);
		if (addDays > 0) {
			calendar.add(Calendar.DAY_OF_WEEK, addDays);
		}
		return calendar;
	}

	/** @return the widget's current time */
	public long getCurrentMilliSec(Context context, int widgetId) {
		return System.currentTimeMillis();
	}

	public boolean get24HourMode(Context context, int widgetId) {
		return DateFormat.is24HourFormat(context);
	}

	/** Sets the one alert of this app in the alarm manager, replacing any earlier one. */
	protected void enableAlert(Context context, Alarm alarm, long atTimeInMillis, int widgetId) {
		Parcel out = Parcel.obtain();
		alarm.writeToParcel(out, 0);
		Intent intent = new Intent(context, AlarmReceiver.class).setAction(ALARM_ALERT_ACTION)
				.putExtra(ALARM_RAW_DATA, out.marshall());
		out.recycle();
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		new AlarmManagerWrapper(context).setAlarmClock(AlarmManager.RTC_WAKEUP, atTimeInMillis, sender);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(atTimeInMillis);
		saveNextAlarm(context, formatDayAndTime(context, calendar, widgetId));
	}

	protected void disableAlert(Context context) {
		PendingIntent sender = PendingIntent.getBroadcast(context, 0,
				new Intent(context, AlarmReceiver.class).setAction(ALARM_ALERT_ACTION),
				PendingIntent.FLAG_CANCEL_CURRENT);
		new AlarmManagerWrapper(context).cancel(sender);
		saveNextAlarm(context, "");
	}

	/** Shows the next alarm in the system's status (where this app may write it). */
	@SuppressWarnings("deprecation")
	protected void saveNextAlarm(Context context, String timeString) {
		try {
			Settings.System.putString(context.getContentResolver(),
					Settings.System.NEXT_ALARM_FORMATTED, timeString);
		} catch (Exception e) {
			LogUtil.w(TAG, "saveNextAlarm", e);
		}
	}

	/** @return e.g. "Mon 7:00" in the widget's 12/24 hour mode */
	public String formatDayAndTime(Context context, Calendar c, int widgetId) {
		String format = get24HourMode(context, widgetId) ? "EEE H:mm" : "EEE h:mm a";
		return c == null ? "" : new SimpleDateFormat(format, Locale.getDefault()).format(c.getTime());
	}

	// Snooze //////////////////////////////////////////////////////////////////////////////////////
	/** Rings the alarm again at snoozeTime (widget time) and schedules the next alert. */
	public void saveSnoozeAlert(Context context, Alarm alarm, long snoozeTime) {
		SharedPreferences prefs = MultiPreferences.getSharedPreference(context);
		Set<String> ids = new HashSet<String>(
				MultiPreferences.getStringSet(prefs, PREF_SNOOZE_IDS, new HashSet<String>()));
		ids.add(Integer.toString(alarm.id));
		SharedPreferences.Editor editor = prefs.edit().putLong(PREF_SNOOZE_TIME + alarm.id, snoozeTime);
		MultiPreferences.setStringSet(editor, PREF_SNOOZE_IDS, ids);
		editor.apply();
		setNextAlert(context, alarm.widget_id, false);
	}

	/** Forgets the snooze of this alarm, if any. Does not schedule. */
	public void clearSnooze(Context context, int id) {
		SharedPreferences prefs = MultiPreferences.getSharedPreference(context);
		Set<String> ids = new HashSet<String>(
				MultiPreferences.getStringSet(prefs, PREF_SNOOZE_IDS, new HashSet<String>()));
		if (ids.remove(Integer.toString(id))) {
			SharedPreferences.Editor editor = prefs.edit().remove(PREF_SNOOZE_TIME + id);
			MultiPreferences.setStringSet(editor, PREF_SNOOZE_IDS, ids);
			editor.apply();
		}
	}

	/** Puts the snooze time in place of the alarm's time while the alarm is snoozed. */
	protected void updateAlarmTimeForSnooze(SharedPreferences prefs, Alarm alarm) {
		if (MultiPreferences.getStringSet(prefs, PREF_SNOOZE_IDS, new HashSet<String>())
				.contains(Integer.toString(alarm.id))) {
			alarm.time = prefs.getLong(PREF_SNOOZE_TIME + alarm.id, alarm.time);
		}
	}
}
