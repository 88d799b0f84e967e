/*
 * Reacts only to the reset action and passes the widget id from the intent to the shared Alarms
 * instance, which schedules that widget's next alert again.
 */
package com.selrato.alarm.service;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrato.alarm.app.AlarmAppImpl;

/**
 * "com.selrato.myowncalendar.RESET_NEXT_ALARM": a widget was (re)started or its time moved, so
 * every alarm time is worked out again in widget time and the next alert set anew.
 */
public class AlarmInitReceiver extends BroadcastReceiver {

	public static final String RESET_NEXT_ALARM_ACTION = "com.selrato.myowncalendar.RESET_NEXT_ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (RESET_NEXT_ALARM_ACTION.equals(intent.getAction())) {
			// A broadcast without the widget id extra passes 0 as the widget id.
			AlarmAppImpl.getAlarmInstance().setNextAlert(context,
					intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), true);
		}
	}
}
