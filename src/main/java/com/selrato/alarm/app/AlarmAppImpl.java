/*
 * Holds the library's shared setup in static fields: the classes the library starts and the Alarms
 * engine. A subclass sets them in its constructor.
 */
package com.selrato.alarm.app;

import android.app.Application;

import com.selrato.alarm.service.UIReceiver;

/**
 * The application of an app that uses the alarm library. A subclass names, in its constructor, the
 * classes the library starts: the settings activity (opened from the snooze notification with the
 * alarm), the alert screen, the snooze/dismiss receiver and the scheduling engine.
 */
public class AlarmAppImpl extends Application {
	/** opened with the extra "intent.extra.alarm" to show that alarm's list; null for none */
	public static Class<?> sActivityClass;
	public static Class<?> sAlartScreenClass = AlarmAlertFullScreen.class;
	public static Class<?> sAlartUIReceiverClass = UIReceiver.class;
	/**
	 * Null until the application sets it. Every caller of getAlarmInstance depends on this being
	 * set first.
	 */
	public static Alarms sAlarmsInstance;

	public AlarmAppImpl() {
		super();
	}

	public static Alarms getAlarmInstance() {
		return sAlarmsInstance;
	}
}
