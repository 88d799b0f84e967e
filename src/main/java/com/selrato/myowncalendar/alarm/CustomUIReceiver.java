/*
 * Alarm UI broadcasts are handled by the base receiver, with snooze times moved onto the alarm
 * widget's own clock. onReceive must read the alarm from the intent and load that widget's
 * preferences before delegating. Both snooze methods read the widget's time offset from those
 * preferences. Each result is system time plus that offset plus the snooze minutes in
 * milliseconds.
 */
package com.selrato.myowncalendar.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selrato.alarm.service.UIReceiver;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.myowncalendar.preference.PreferenceControl;

public class CustomUIReceiver extends UIReceiver {
    // for debug support ///////////////////////////////////////////////////////////////////////////
    private static final String TAG = CustomUIReceiver.class.getSimpleName();

	// Overriding methods ////////////////////////////////////////////////////////////////////////////
	/**
	 * onReceive:
	 * @param context
	 * @param intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		mAlarm = intent.getParcelableExtra("intent.extra.alarm");
		// Set before super.onReceive so the snooze methods below read this alarm's widget
		// preferences.
		preferences = MultiPreferences.getSharedPreference(context, mAlarm.widget_id);
		super.onReceive(context, intent);
	}

	/**
	 * getSnoozeTimeForDisplay:
	 * @param snoozeMinutes
	 * @return
	 */
	@Override
	protected long getSnoozeTimeForDisplay(int snoozeMinutes) {
		// Example: 10 snooze minutes with an offset of 3,600,000 gives now + 3,600,000 + 600,000,
		// which is 70 minutes ahead of system time.
		return System.currentTimeMillis()
				+ PreferenceControl.getTimeOffset(preferences)
				+ snoozeMinutes * 60000;
	}

	/**
	 * getSnoozeTime:
	 * @param snoozeMinutes
	 * @return
	 */
	@Override
	protected long getSnoozeTime(int snoozeMinutes) {
		// Uses the same formula as getSnoozeTimeForDisplay, so the shown and stored snooze times
		// differ only by the moment each is called.
		return System.currentTimeMillis()
				+ PreferenceControl.getTimeOffset(preferences)
				+ snoozeMinutes * 60000;
	}

	// preferences of the alarm's widget
    private SharedPreferences preferences;

}
