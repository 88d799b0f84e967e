/*
 * Handles the snooze and dismiss broadcasts sent for a ringing alarm. Snooze reads the widget's
 * "snooze_duration" preference and hands the end time to Alarms.saveSnoozeAlert. It then posts an
 * ongoing notification under alarm.id that shows that end in the widget's 12- or 24-hour format.
 * Dismiss clears the snooze, reschedules the widget's next alert and removes the same
 * notification. The two protected time methods feed the scheduled and the displayed time
 * separately.
 */
package com.selrato.alarm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.selrato.alarm.Alarm;
import com.selrato.alarm.app.AlarmAppImpl;
import com.selrato.alarm.app.Alarms;
import com.selrato.common.R;
import com.selrato.common.preference.MultiPreferences;

import java.util.Calendar;

/**
 * Snoozes or dismisses the ringing alarm (extra "intent.extra.alarm") for the alert screen. A
 * snoozed alarm rings again after the widget's snooze length, and shows a notification until then.
 */
public class UIReceiver extends BroadcastReceiver {

	public static final String ACTION_SNOOZE = "com.selrato.myowncalendar.alarm.SNOOZE";
	public static final String ACTION_DISMISS = "com.selrato.myowncalendar.alarm.DISMISS";

	/**
	 * Taken from the intent only while unset, so a value already present (for example set by a
	 * subclass) wins over the extra.
	 */
	protected Alarm mAlarm;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mAlarm == null) {
			mAlarm = intent.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
		}
		if (mAlarm == null) {
			return;
		}
		Alarms alarms = AlarmAppImpl.getAlarmInstance();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (ACTION_SNOOZE.equals(intent.getAction())) {
			SharedPreferences prefs = MultiPreferences.getSharedPreference(context, mAlarm.widget_id);
			// The preference is stored as a string; an unset value means 10 minutes, and a
			// non-numeric value throws NumberFormatException.
			int snoozeMinutes = Integer.parseInt(prefs.getString("snooze_duration", "10"));
			alarms.saveSnoozeAlert(context, mAlarm, getSnoozeTime(snoozeMinutes));

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(getSnoozeTimeForDisplay(snoozeMinutes));
			String until = DateFormat.format(
					alarms.get24HourMode(context, mAlarm.widget_id) ? "H:mm" : "h:mm a", c).toString();
			Notification.Builder builder = new Notification.Builder(context)
					.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
					.setContentTitle(context.getString(R.string.alarm_notify_snooze_label))
					.setContentText(context.getString(R.string.alarm_notify_snooze_text, until))
					.setOngoing(true);
			// The notification opens an activity only when one is configured; otherwise tapping it
			// does nothing.
			if (AlarmAppImpl.sActivityClass != null) {
				Intent list = new Intent(context, AlarmAppImpl.sActivityClass)
						.putExtra(Alarms.ALARM_INTENT_EXTRA, mAlarm)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Using the alarm id as request code keeps one pending intent per alarm, and
				// FLAG_UPDATE_CURRENT refreshes the alarm extra of an earlier one.
				builder.setContentIntent(PendingIntent.getActivity(context, mAlarm.id, list,
						PendingIntent.FLAG_UPDATE_CURRENT));
			}
			nm.notify(mAlarm.id, builder.getNotification());
		} else if (ACTION_DISMISS.equals(intent.getAction())) {
			alarms.clearSnooze(context, mAlarm.id);
			alarms.setNextAlert(context, mAlarm.widget_id, false);
			nm.cancel(mAlarm.id);
		}
	}

	/** @return the snooze end in the time the alarms are kept in */
	protected long getSnoozeTime(int snoozeMinutes) {
		// For example, 10 minutes gives now + 600000 ms.
		return System.currentTimeMillis() + snoozeMinutes * 60000L;
	}

	/** @return the snooze end in the time the user reads */
	protected long getSnoozeTimeForDisplay(int snoozeMinutes) {
		// Equal to getSnoozeTime here; the notification text uses this value and the scheduled
		// alert uses the other, so overriding one leaves the other unchanged.
		return System.currentTimeMillis() + snoozeMinutes * 60000L;
	}
}
