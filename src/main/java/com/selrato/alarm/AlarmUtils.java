/*
 * Builds the "alarm set" message from the time left until an alarm, split into days, hours and
 * minutes with the plural resources.
 */
package com.selrato.alarm;

import android.content.Context;
import android.content.res.Resources;

import com.selrato.common.R;

/** Texts about alarms. */
public final class AlarmUtils {

	private AlarmUtils() {
	}

	/**
	 * formatToast:
	 * @param timeInMillis the alarm time in system time
	 * @return e.g. "Alarm set for 1 day 2 hours 5 minutes from now."
	 */
	public static String formatToast(Context context, long timeInMillis) {
		long delta = timeInMillis - System.currentTimeMillis();
		Resources res = context.getResources();
		// With under a minute left, including a time already past, the fixed message is used
		// instead of counts.
		if (delta < 60 * 1000L) {
			return res.getString(R.string.alarm_set_less_than_minute);
		}
		// Leftover seconds are dropped. Example: 93,900,000 ms is 1565 minutes, which gives 1 day,
		// 26 % 24 = 2 hours and 1565 % 60 = 5 minutes.
		long minutesLeft = delta / (60 * 1000L);
		int days = (int) (minutesLeft / (24 * 60));
		int hours = (int) (minutesLeft / 60 % 24);
		int minutes = (int) (minutesLeft % 60);
		StringBuilder left = new StringBuilder();
		if (days > 0) {
			left.append(res.getQuantityString(R.plurals.alarm_days, days, days)).append(' ');
		}
		if (hours > 0) {
			left.append(res.getQuantityString(R.plurals.alarm_hours, hours, hours)).append(' ');
		}
		if (minutes > 0) {
			left.append(res.getQuantityString(R.plurals.alarm_minutes, minutes, minutes));
		}
		// trim removes the trailing space left when the minutes part is zero.
		return res.getString(R.string.alarm_set, left.toString().trim());
	}
}
