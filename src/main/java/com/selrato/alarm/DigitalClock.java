/*
 * Displays a time as text in a widget's clock format. While live and attached, it listens for the
 * system's minute tick, time changes and time zone changes. Each of these rereads the current time
 * from the Alarms instance, or from the system clock when no widget id is set. Attaching,
 * detaching and setLive manage the receiver together so that every register has exactly one
 * unregister. When not live, the text shows only what updateTime(int, int) last set.
 */
package com.selrato.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selrato.alarm.app.AlarmAppImpl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows a time as hours and minutes in a widget's 12/24 hour mode and locale (the system's until a
 * widget is set). When live, it follows
 * the widget's current time minute by minute; else it shows the time given to updateTime.
 */
public class DigitalClock extends TextView {

	private Locale mLocale = Locale.getDefault();
	private boolean mLive = true;
	/**
	 * True only between onAttachedToWindow and onDetachedFromWindow, the only span in which the
	 * receiver may be registered.
	 */
	private boolean mAttached;
	/**
	 * 0 means no widget: the system time and the system's 12/24 hour setting are used.
	 */
	private int mWidgetId;
	private int mHour;
	private int mMinutes;

	private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTime();
		}
	};

	public DigitalClock(Context context) {
		this(context, null);
	}

	public DigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateTime();
	}

	public void setLocale(Locale locale) {
		mLocale = locale == null ? Locale.getDefault() : locale;
		showTime();
	}

	public void setWidgetId(int widgetId) {
		mWidgetId = widgetId;
		updateTime();
	}

	public void setLive(boolean live) {
		// Registration changes here only while attached and only when the mode really changes;
		// otherwise attach and detach handle it. unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		if (mLive != live && mAttached) {
			if (live) {
				registerTimeReceiver();
			} else {
				getContext().unregisterReceiver(mTimeReceiver);
			}
		}
		mLive = live;
		updateTime();
	}

	/** Shows this time; a live clock goes back to the current time on its next tick. */
	public void updateTime(int hour, int minutes) {
		mHour = hour;
		mMinutes = minutes;
		showTime();
	}

	private void updateTime() {
		if (mLive) {
			Calendar now = Calendar.getInstance();
			// getAlarmInstance is static state set by the application, so a widget id should be
			// set only once that instance exists.
			now.setTimeInMillis(mWidgetId == 0 ? System.currentTimeMillis()
					: AlarmAppImpl.getAlarmInstance().getCurrentMilliSec(getContext(), mWidgetId));
			updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		} else {
			showTime();
		}
	}

	private void showTime() {
		// Takes today's date with the stored hour and minute; only the time part is formatted.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, mHour);
		c.set(Calendar.MINUTE, mMinutes);
		boolean is24 = mWidgetId == 0 ? DateFormat.is24HourFormat(getContext())
				: AlarmAppImpl.getAlarmInstance().get24HourMode(getContext(), mWidgetId);
		// Example: 13:05 shows "13:05" in 24 hour mode and "1:05 PM" in 12 hour mode with an
		// English locale.
		setText(new SimpleDateFormat(is24 ? "H:mm" : "h:mm a", mLocale).format(c.getTime()));
	}

	private void registerTimeReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		getContext().registerReceiver(mTimeReceiver, filter);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttached = true;
		if (mLive) {
			registerTimeReceiver();
			// Refreshes at once, because the time may have moved while the view was detached.
			updateTime();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAttached = false;
		if (mLive) {
			// Only a live clock registered the receiver, so only a live clock unregisters it.
			getContext().unregisterReceiver(mTimeReceiver);
		}
	}
}
