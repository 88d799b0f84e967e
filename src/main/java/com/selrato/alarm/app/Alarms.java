/*
 * Stores alarms through the content provider and keeps exactly one system alert pending: the
 * nearest enabled or snoozed alarm. Every change (add, update, enable, delete, snooze) ends with
 * setNextAlert, which asks the subclass for the next alarm and either sets the alert or cancels
 * it. Snoozes are kept outside the provider, in shared preferences, as a set of alarm ids plus a
 * time per id. updateAlarmTimeForSnooze lets the subclass's calculation put a snooze time in place
 * of an alarm's own time.
 */
package com.selrato.alarm.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.selrato.alarm.Alarm;
import com.selrato.common.preference.MultiPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The scheduling engine: stores alarms through AlarmProvider, finds the next one to ring and hands
 * it to the alarm manager (one alert at a time, to AlarmReceiver). Times are in widget time; the
 * app's subclass supplies the time methods and the alarm manager calls.
 */
public abstract class Alarms {

	public static final String ALARM_ALERT_ACTION = "com.selrato.myowncalendar.alarm.ALARM_ALERT";
	/** the alarm as a Parcelable extra */
	public static final String ALARM_INTENT_EXTRA = "intent.extra.alarm";
	/** the alarm as marshalled Parcel bytes, the form the alarm manager carries */
	public static final String ALARM_RAW_DATA = "intent.extra.alarm_raw";

	/** in the common preferences: the ids of the snoozed alarms, and each one's time */
	private static final String PREF_SNOOZE_IDS = "snooze_ids";
	/**
	 * Key prefix followed by the alarm id; for example id 12 uses "snooze_time_12".
	 */
	private static final String PREF_SNOOZE_TIME = "snooze_time_";

	protected static Alarms sInstance;

	protected Alarms() {
	}

	// Storage /////////////////////////////////////////////////////////////////////////////////////
	/** Adds the alarm, sets its id and schedules the next alert. */
	public long addAlarm(Context context, Alarm alarm) {
		// No _id is sent, so the provider picks the row id, which is read back from the returned
		// uri.
		Uri uri = context.getContentResolver().insert(Alarm.Columns.CONTENT_URI,
				createContentValues(context, alarm));
		alarm.id = (int) ContentUris.parseId(uri);
		// Reschedules with the alarm's widget supplying "now".
		setNextAlert(context, alarm.widget_id, false);
		return alarm.id;
	}

	/** Stores every value of the alarm and schedules the next alert. */
	public void setAlarm(Context context, Alarm alarm) {
		if (!alarm.enabled) {
			// Clears any snooze of a disabled alarm before scheduling, so a leftover snooze cannot
			// make it ring.
			clearSnooze(context, alarm.id);
		}
		context.getContentResolver().update(
				ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarm.id),
				createContentValues(context, alarm), null, null);
		setNextAlert(context, alarm.widget_id, false);
	}

	public void enableAlarm(Context context, int id, boolean enabled) {
		// An id with no row does nothing, not even scheduling.
		Alarm alarm = getAlarm(context.getContentResolver(), id);
		if (alarm != null) {
			enableAlarmInternal(context, alarm, enabled);
			setNextAlert(context, alarm.widget_id, false);
		}
	}

	/** Stores the enabled state (and the time it gives) without scheduling. */
	protected void enableAlarmInternal(Context context, Alarm alarm, boolean enabled) {
		// Set before alarmTimeToStore, which stores a time only for an enabled one-time alarm;
		// disabling writes 0.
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
		// Read first to learn the widget id for rescheduling; an unknown id does nothing.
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
		// setNextAlert looks at all alarms, not only this widget's, so other widgets' alerts stay
		// scheduled.
		setNextAlert(context, widgetId, false);
	}

	public void deleteAllAlarms(Context context) {
		context.getContentResolver().delete(Alarm.Columns.CONTENT_URI, null, null);
		// Drops the snooze id set; with no alarms left the alert is cancelled directly, with
		// nothing to compute.
		MultiPreferences.getSharedPreference(context).edit().remove(PREF_SNOOZE_IDS).apply();
		disableAlert(context);
	}

	/** @return the alarm with this id, or null */
	public Alarm getAlarm(ContentResolver resolver, int id) {
		Cursor cursor = resolver.query(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id),
				Alarm.Columns.ALARM_QUERY_COLUMNS, null, null, null);
		Alarm alarm = null;
		// A null cursor or an empty result both give null. The cursor is closed here because
		// nothing escapes but the Alarm.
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
		// Enabled alarms of every widget, in time-of-day order; the caller must close the cursor.
		return resolver.query(Alarm.Columns.CONTENT_URI, Alarm.Columns.ALARM_QUERY_COLUMNS,
				Alarm.Columns.ENABLED + "=?", new String[] { "1" }, Alarm.Columns.DEFAULT_SORT_ORDER);
	}

	/** @return all alarms of one widget */
	public Cursor getWidgetAlarmsCursor(ContentResolver resolver, int widgetId) {
		// Disabled alarms are included, as the list screen needs them; the caller owns the cursor.
		return resolver.query(Alarm.Columns.CONTENT_URI, Alarm.Columns.ALARM_QUERY_COLUMNS,
				Alarm.Columns.WIDGET_ID + "=?", new String[] { Integer.toString(widgetId) },
				Alarm.Columns.DEFAULT_SORT_ORDER);
	}

	private ContentValues createContentValues(Context context, Alarm alarm) {
		// Every column but _id; the same values serve both insert and update.
		ContentValues values = new ContentValues(7);
		values.put(Alarm.Columns.ENABLED, alarm.enabled ? 1 : 0);
		values.put(Alarm.Columns.HOUR, alarm.hour);
		values.put(Alarm.Columns.MINUTES, alarm.minutes);
		values.put(Alarm.Columns.DAYS_OF_WEEK, alarm.daysOfWeek.getCoded());
		values.put(Alarm.Columns.ALARM_TIME, alarmTimeToStore(context, alarm));
		// A null uri is stored as an empty string, which Alarm(Cursor) reads back as the default
		// alarm sound.
		values.put(Alarm.Columns.ALERT, alarm.alert == null ? "" : alarm.alert.toString());
		values.put(Alarm.Columns.WIDGET_ID, alarm.widget_id);
		return values;
	}

	/** A repeating alarm stores 0, so its time is worked out anew each time it is scheduled. */
	private long alarmTimeToStore(Context context, Alarm alarm) {
		// Only an enabled one-time alarm stores a computed time; a disabled or repeating alarm
		// stores 0.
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
			// alarm.time is the time calculateNextAlert chose, which may be a snooze time.
			enableAlert(context, alarm, alarm.time, alarm.widget_id);
		} else {
			disableAlert(context);
		}
	}

	/** @return the enabled or snoozed alarm that rings next, or null */
	protected abstract Alarm calculateNextAlert(Context context, int widgetId, boolean isSilentCall);

	protected abstract long calculateAlarm(Context context, Alarm a);

	/** @return the next time (widget time) after now that is hour:minutes on a repeat day */
	public abstract Calendar calculateAlarm(Context context, int widgetId, int hour, int minutes,
			Alarm.DaysOfWeek daysOfWeek);

	/** @return the widget's current time */
	public abstract long getCurrentMilliSec(Context context, int widgetId);

	public abstract boolean get24HourMode(Context context, int widgetId);

	/** Sets the one alert of this app in the alarm manager, replacing any earlier one. */
	protected abstract void enableAlert(Context context, Alarm alarm, long atTimeInMillis, int widgetId);

	protected abstract void disableAlert(Context context);

	/** Shows the next alarm in the system's status (where this app may write it). */
	protected abstract void saveNextAlarm(Context context, String timeString);

	/** @return e.g. "Mon 7:00" in the widget's 12/24 hour mode */
	public String formatDayAndTime(Context context, Calendar c, int widgetId) {
		// Example: a Monday at 19:05 gives "Mon 19:05" in 24 hour mode and "Mon 7:05 PM" in 12
		// hour mode with an English locale; a null calendar gives "".
		String format = get24HourMode(context, widgetId) ? "EEE H:mm" : "EEE h:mm a";
		return c == null ? "" : new SimpleDateFormat(format, Locale.getDefault()).format(c.getTime());
	}

	// Snooze //////////////////////////////////////////////////////////////////////////////////////
	/** Rings the alarm again at snoozeTime (widget time) and schedules the next alert. */
	public void saveSnoozeAlert(Context context, Alarm alarm, long snoozeTime) {
		SharedPreferences prefs = MultiPreferences.getSharedPreference(context);
		// Works on a copy so the set returned from preferences is never changed in place.
		Set<String> ids = new HashSet<String>(
				MultiPreferences.getStringSet(prefs, PREF_SNOOZE_IDS, new HashSet<String>()));
		ids.add(Integer.toString(alarm.id));
		// The time and the updated id set go in one edit, so they are written together.
		SharedPreferences.Editor editor = prefs.edit().putLong(PREF_SNOOZE_TIME + alarm.id, snoozeTime);
		MultiPreferences.setStringSet(editor, PREF_SNOOZE_IDS, ids);
		editor.apply();
		// Reschedules at once, so the snooze time can become the pending alert.
		setNextAlert(context, alarm.widget_id, false);
	}

	/** Forgets the snooze of this alarm, if any. Does not schedule. */
	public void clearSnooze(Context context, int id) {
		SharedPreferences prefs = MultiPreferences.getSharedPreference(context);
		Set<String> ids = new HashSet<String>(
				MultiPreferences.getStringSet(prefs, PREF_SNOOZE_IDS, new HashSet<String>()));
		// Writes only when the id was actually snoozed; otherwise the preferences stay as they
		// are.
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
			// Falls back to the alarm's own time when the id is listed but its time key is
			// missing.
			alarm.time = prefs.getLong(PREF_SNOOZE_TIME + alarm.id, alarm.time);
		}
	}
}
