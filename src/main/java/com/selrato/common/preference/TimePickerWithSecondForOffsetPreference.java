/*
 * Shows an offset time preference as a clock that a single class-wide ticker refreshes on the main
 * thread. start points the static running field at one preference and posts the ticker. The ticker
 * redraws that preference and reschedules itself for the next whole second.
 */
package com.selrato.common.preference;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.selrato.common.util.DateTimeUtil;

import java.util.Locale;

/**
 * Time offset preference whose summary is the offset clock with seconds, ticking once a second
 * while started. One ticker is shared by the class: start() moves it to this preference, and the
 * static stop() and clear() halt it and let the preference go.
 */
public class TimePickerWithSecondForOffsetPreference extends TimePickerForOffsetPreference {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static TimePickerWithSecondForOffsetPreference running = null;
	/**
	 * Reschedules only while running is set, so after clear the chain ends at its next run.
	 * Example: at 250 ms past a second, the delay is 1000 - 250 = 750 ms, which lands on the next
	 * whole second.
	 */
	private static final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			if (running != null) {
				running.invalidate();
				// next whole second
				handler.postDelayed(this, 1000 - (System.currentTimeMillis() % 1000));
			}
		}
	};

	private boolean is24h = true;
	private Locale locale = Locale.getDefault();
	private String viewTagForSecond;

	public TimePickerWithSecondForOffsetPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public TimePickerWithSecondForOffsetPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public TimePickerWithSecondForOffsetPreference(final Context context) {
		super(context);
	}

	public void setIs24h(final boolean is24h) {
		this.is24h = is24h;
	}

	/**
	 * Neither setting redraws; the new locale and format show from the next invalidate or tick.
	 */
	public void setSettings(final boolean is24h, final Locale locale) {
		this.locale = locale;
		setIs24h(is24h);
	}

	/**
	 * Tag given to this preference's row view, so that the row showing the seconds can be found
	 * with findViewWithTag.
	 */
	public void setViewTagForSecond(final String tag) {
		viewTagForSecond = tag;
	}

	@Override
	protected void onBindView(final View view) {
		super.onBindView(view);
		if (viewTagForSecond != null) {
			view.setTag(viewTagForSecond);
		}
	}

	/** Shows the offset clock of now. */
	public void invalidate() {
		getSetting();
		updateSummary();
	}

	@Override
	protected String getTimeString() {
		return DateTimeUtil.getTimeString(getCurrentTime(), locale, is24h, true);
	}

	/** Starts the ticker on this preference. */
	public void start() {
		// Removing first keeps a single tick chain when start is called again, whether for this
		// preference or another.
		handler.removeCallbacks(ticker);
		running = this;
		handler.post(ticker);
	}

	/** Halts the ticker; start() goes on. */
	public static void stop() {
		handler.removeCallbacks(ticker);
	}

	/** Halts the ticker and drops its preference. */
	public static void clear() {
		stop();
		// Without this, the static field would keep the last preference reachable.
		running = null;
	}
}
