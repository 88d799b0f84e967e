/*
 * Schedules and cancels PendingIntents through AlarmManager, choosing the call by API level. Plain
 * alarms use set below KitKat, setExact until M, and setExactAndAllowWhileIdle from M, which can
 * also fire in idle mode. Alarm-clock alarms use setAlarmClock from M and fall back to set before
 * it.
 */
package com.selrato.common.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

public class AlarmManagerWrapper {

	private AlarmManager alarmManager;
	
	public AlarmManagerWrapper(Context context) {
		alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
	}
	
	@SuppressLint("InlinedApi")
	public void set(int type, long triggerAtMillis, PendingIntent operation) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			alarmManager.set(type, triggerAtMillis, operation);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			alarmManager.setExact(type, triggerAtMillis, operation);
		} else {
			alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
		}
	}
	
	public void setAlarmClock(int type, long triggerAtMillis, PendingIntent operation) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			set(type, triggerAtMillis, operation);
		} else {
			// AlarmClockInfo takes a wall-clock time, so an elapsed-realtime trigger is moved onto it.
			if (type == AlarmManager.ELAPSED_REALTIME || type == AlarmManager.ELAPSED_REALTIME_WAKEUP) {
				// Adds the current gap between wall-clock and elapsed time, so a trigger 60,000 ms
				// past the present elapsed time becomes 60,000 ms past the present wall-clock
				// time.
				triggerAtMillis += System.currentTimeMillis() - SystemClock.elapsedRealtime();
			}
			AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(triggerAtMillis, operation);
			// The same PendingIntent is used both as the alarm clock's show intent and as the
			// intent fired at the trigger time.
			alarmManager.setAlarmClock(info, operation);
		}
	}
	
	public void cancel(PendingIntent operation) {
		alarmManager.cancel(operation);
	}
}
