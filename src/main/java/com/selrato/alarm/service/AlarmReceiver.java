/*
 * Handles the alarm manager's alert. The Alarm is rebuilt from marshalled Parcel bytes in the
 * intent, and its snooze and snooze notification are cleared through the shared Alarms instance. A
 * repeating alarm then has its widget's next alert scheduled, while a one-shot alarm is disabled.
 * Only after that does the alert screen open, with the alarm attached as a Parcelable extra.
 */
package com.selrato.alarm.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.selrato.alarm.Alarm;
import com.selrato.alarm.app.AlarmAppImpl;
import com.selrato.alarm.app.Alarms;
import com.selrato.common.util.LogUtil;

/**
 * Receives the alert that Alarms set in the alarm manager: an alarm that does not repeat is
 * turned off, its snooze is over, the next alert is scheduled and the alert screen opens.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Alarms.ALARM_ALERT_ACTION.equals(intent.getAction())) {
			return;
		}
		byte[] data = intent.getByteArrayExtra(Alarms.ALARM_RAW_DATA);
		// Without the raw bytes there is no alarm to show, so the broadcast is dropped after
		// logging.
		if (data == null) {
			LogUtil.e(TAG, "no alarm data");
			return;
		}
		Parcel in = Parcel.obtain();
		in.unmarshall(data, 0, data.length);
		// unmarshall leaves the read position at the end, so it must be rewound before
		// createFromParcel; recycle hands the Parcel back after reading.
		in.setDataPosition(0);
		Alarm alarm = Alarm.CREATOR.createFromParcel(in);
		in.recycle();

		Alarms alarms = AlarmAppImpl.getAlarmInstance();
		alarms.clearSnooze(context, alarm.id);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(alarm.id);
		if (alarm.daysOfWeek.isRepeatSet()) {
			alarms.setNextAlert(context, alarm.widget_id, false);
		} else {
			alarms.enableAlarm(context, alarm.id, false);
		}

		// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
		context.startActivity(new Intent(context, AlarmAppImpl.sAlartScreenClass)
				.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
	}
}
