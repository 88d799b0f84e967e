/*
 * Draws a colored full-screen overlay window whose alpha follows a daily schedule, fading in and
 * out around the begin and end times. Enabling loads the schedule, color and intensity from
 * preferences and attaches the overlay. Each doTask call works out the intensity for the given
 * time and repaints. setParameter saves a changed value and repaints using the last time seen.
 * Disabling posts a fade-out on the handler, after which the view is hidden and detached from the
 * window manager.
 */
package com.selrato.myowncalendar.function;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.format.Time;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.myowncalendar.R;

public class ScreenFilter extends FunctionBase {

	private static final String TAG = "ScreenFilter";

	public static final String pref_key_target_widget_id = "func-screenfilter-target-wid";
	public static final String pref_key_enabled = "func-screenfilter-enable";
	public static final String pref_key_begin_time = "func-screenfilter-begin-time";
	public static final String pref_key_end_time = "func-screenfilter-end-time";
	public static final String pref_key_reset_color = "func-screenfilter-reset-color";
	public static final String pref_key_color = "func-screenfilter-color";
	public static final String pref_key_intensity = "func-screenfilter-intensity";

	/**
	 * Alpha 160 is also the cap that updateFilter applies to the computed alpha.
	 */
	public static final int default_color = Color.argb(160, 183, 45, 0);

	protected int mBeginHour;
	protected int mBeginMin;
	protected int mEndHour;
	protected int mEndMin;

	protected Time mPreTime;

	/**
	 * Holds the requested color; updateFilter overwrites it with the color it applied, alpha
	 * included.
	 */
	protected int mColor = default_color;
	protected float mIntensity = 0.5f;
	/**
	 * Last intensity and color painted, used to skip repaints that would change nothing.
	 */
	float mLastIntensity = 0;
	int mAppliedColor = default_color;

	Animation mFadeOutAnimation;
	Animation mFadeInAnimation;
	FrameLayout mFilterView;

	/**
	 * Created during construction, so the hide and remove runnables run on the looper of the
	 * thread that built the filter.
	 */
	Handler mHandler = new Handler();

	Runnable mHideRunnable = new Runnable() {
		@Override
		public final void run() {

			// The view is hidden first and the fade-out plays over it; removal waits for the
			// animation's duration so the detach happens after the fade ends.
			mFilterView.setVisibility(View.INVISIBLE);
			mFilterView.startAnimation(mFadeOutAnimation);
			mFadeOutAnimation.reset();

			mHandler.postDelayed(mRemoveRunnable, mFadeOutAnimation.getDuration());
		}
	};

	Runnable mRemoveRunnable = new Runnable() {
		@Override
		public final void run() {
			removeFilterView();
		}
	};

	public ScreenFilter(Context context) {
		super(context);

		mFadeOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
		mFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
		mFilterView = new FrameLayout(context);
		mFilterView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// By now super has set mPreferences, so this reads the stored target and enabled flag, and
		// an enabled filter attaches its overlay right away.
		restoreSetting();
	}

	@Override
	public void restoreSetting() {
		try {
			super.restoreSetting();

			boolean enable = mPreferences.getBoolean(pref_key_enabled, false);
			setEnabled(enable);

		}
		catch (Exception e)  {
			LogUtil.e(TAG,	"adjustTimes: error:", e);
		}
	}


	@Override
	public synchronized void setEnabled(boolean enabled) {
		try {
			LogUtil.d(TAG, "setEnabled:" + mEnabled + " -> " + enabled);
			if (enabled) {
				// Schedule, color and intensity are read only when enabling; intensity is stored
				// as a percent, e.g. 50 becomes 0.5.
				mBeginHour = mPreferences.getInt("func-screenfilter-begin-hour", 0);
				mBeginMin = mPreferences.getInt("func-screenfilter-begin-min", 0);
				mEndHour = mPreferences.getInt("func-screenfilter-end-hour", 0);
				mEndMin = mPreferences.getInt("func-screenfilter-end-min", 0);
				mColor = mPreferences.getInt(pref_key_color, ScreenFilter.default_color);
				mIntensity = (float) mPreferences.getInt(pref_key_intensity, 0) / 100;

				// The overlay starts only on a false-to-true change and stops only on a
				// true-to-false change, so repeated calls do not stack views or fades.
				if (!mEnabled) {
					startFilter();
				}
			}
			else {
				mBeginHour = 0;
				mBeginMin = 0;
				mEndHour = 0;
				mEndMin = 0;
				if (mEnabled) {
					stopFilter();
				}
			}

			// The flag is saved before super is updated, so the mEnabled checks above still see
			// the old value.
			mPreferences.edit().putBoolean(pref_key_enabled, enabled).commit();
			super.setEnabled(enabled);

			MyDebugUtils.assertTrue(mEnabled == enabled);
			LogUtil.d(TAG, "setEnabled:" + mEnabled + " done");
		}
		catch (Exception e) {
			LogUtil.e(TAG,	"adjustTimes: error:", e);
		}
	}


	@Override
	public synchronized void setParameter(String key, Object value) {
		try {
			LogUtil.d(TAG, "setParameter:" + key + ":" + value);

			if (key == null) {
				LogUtil.e(TAG, "null param name");
			}
			else {
				boolean changed = false;
				if (key.equals(pref_key_begin_time)) {
					Time time = (Time) value;

					// Hour and minute go to separate keys, the ones setEnabled reads; changed
					// compares against the values in memory before they are replaced.
					mPreferences.edit().putInt("func-screenfilter-begin-hour", time.hour).commit();
					mPreferences.edit().putInt("func-screenfilter-begin-min", time.minute).commit();

					changed = (time.hour != mBeginHour || time.minute != mBeginMin);
					mBeginHour = time.hour;
					mBeginMin = time.minute;

					LogUtil.d(TAG, "match: " + key + ", changed:" + changed );

				}
				else if (key.equals(pref_key_end_time)) {
					Time time = (Time) value;

					mPreferences.edit().putInt("func-screenfilter-end-hour", time.hour).commit();
					mPreferences.edit().putInt("func-screenfilter-end-min", time.minute).commit();

					changed = (time.hour != mEndHour || time.minute != mEndMin);
					mEndHour = time.hour;
					mEndMin = time.minute;

					LogUtil.d(TAG, "match: " + key + ", changed:" + changed);

				}
				else if ((key.equals(pref_key_color) || key.equals(pref_key_reset_color))) {
					// The reset key ignores value and falls back to default_color.
					int color = (pref_key_reset_color.equals(key)) ? default_color : (Integer) value;

					changed = (color != mColor);
					mColor = color;

					mPreferences.edit().putInt(pref_key_color, color).commit();
					LogUtil.d(TAG, "match: " + key + ", changed:" + changed + ", color:" + Integer.toHexString(color));

				}
				else if (key.equals(pref_key_intensity)) {
					mPreferences.edit().putInt(key, (Integer) value).commit();

					// Compares the new percent with the current intensity rounded back to a
					// percent, e.g. mIntensity 0.5 equals 50 and counts as unchanged.
					changed = !value.equals(Math.round(mIntensity*100));
					mIntensity = (float)((Integer)(value)) / 100;

					LogUtil.d(TAG, "match: " + key + ", changed:" + changed);

				}
				else {
					LogUtil.e(TAG, "key not found:" + key + "," + value);
				}

				// Repaints at once with the last time passed to doTask; before the first doTask,
				// the change waits for the next one.
				if (changed && mPreTime != null) {
					doTask(mPreTime);
				}
			}
		}
		catch (Exception e) {
			LogUtil.e(TAG,	"adjustTimes: error:", e);
		}
	}

	@Override
	public void destroy() {
		removeFilterView();
	}

	@Override
	protected String getTargetIdPrefKey() {
		return pref_key_target_widget_id;
	}

	private static String formatTime(int hour, int min) {
		return String.format("%02d:%02d", hour, min);
	}

	@Override
	public void doTask(Time time) {
		// A copy is kept so later parameter changes can repaint for the same moment.
		mPreTime = new Time(time);

		if (mEnabled) {
			updateFilter(calcIntensity(time));
		}
		else {
			stopFilter();
		}
	}

	private float calcIntensity(Time time) {
		float intensity = 0;
		try {
			Time checkBegin = new Time();
			Time checkEnd = new Time();

			// the period crosses midnight
			boolean isOver = (mBeginHour == mEndHour && mBeginMin >= mEndMin ) || (mBeginHour > mEndHour);

			int endHour = (isOver) ? mEndHour+24 : mEndHour;
			Time preBegin = (isOver) ? new Time() : null;
			Time preEnd = (isOver) ? new Time() : null;

			if (isOver) {
				// For an overnight window, preBegin..preEnd is the window that began yesterday and
				// ends today, e.g. 22:00 yesterday to 06:00 today, and checkBegin..checkEnd is the
				// one that starts today.
				preBegin.set(0, mBeginMin, mBeginHour, time.monthDay-1, time.month, time.year);
				preEnd.set(0, mEndMin, mEndHour, time.monthDay, time.month, time.year);
			}

			checkBegin.set(0, mBeginMin, mBeginHour, time.monthDay, time.month, time.year);
			checkEnd.set(0, mEndMin, mEndHour, (isOver) ? time.monthDay+1 : time.monthDay, time.month, time.year);

			// Fade length is half the window but at most an hour: 22:00 to 06:00 spans 28800 s and
			// gives 3600 s, while 09:00 to 09:30 gives 900 s.
			float spanSeconds = (checkEnd.toMillis(true) - checkBegin.toMillis(true))/1000;
			final float transiteSeconds = Math.min((int)spanSeconds/2.0f, 3600.0f);

			// Bounds are exclusive, so exactly at begin or end the intensity stays 0; outside both
			// windows it is 0 too.
			boolean forward = Time.compare(checkBegin, time) < 0 && Time.compare(time, checkEnd) < 0;
			boolean reverse = isOver && Time.compare(preBegin, time) < 0 && Time.compare(time, preEnd) < 0;

			LogUtil.d(TAG, "calcIntensity:" + ((isOver) ? "over :" : "") + formatTime(time.hour, time.minute) + " : [" + formatTime(mBeginHour, mBeginMin) + ":" + formatTime(endHour, mEndMin));

			if (forward) {
				// Ramps from 0 at begin to 1 after the fade length, and back down before end; with
				// a 3600 s fade, 22:30 gives in 0.5 and so half of mIntensity.
				float in  = Math.min(1, (time.toMillis(true) - checkBegin.toMillis(true))/1000.0f/transiteSeconds);
				float out = Math.min(1, (checkEnd.toMillis(true) - time.toMillis(true))/1000.0f/transiteSeconds);

				intensity = mIntensity * Math.min(in, out);
				if (intensity < 0) {
					intensity = 0;
				}
			}
			else if (reverse) {
				// Same ramp for the window that started yesterday, e.g. 02:00 inside 22:00 to
				// 06:00 gives full intensity.
				float in  = Math.min(1, (time.toMillis(true) - preBegin.toMillis(true))/1000.0f/transiteSeconds);
				float out = Math.min(1, (preEnd.toMillis(true) - time.toMillis(true))/1000.0f/transiteSeconds);

				intensity =  mIntensity * Math.min(in, out);
				if (intensity < 0) {
					intensity = 0;
				}
			}
		}
		catch (Exception e) {
			LogUtil.e(TAG, "calcIntensity:", e);
		}

		return intensity;
	}

	private synchronized void updateFilter(float intensity) {
		// Repaints only when the color or the intensity differs from what was last applied.
		if (mEnabled && (mAppliedColor != mColor || mLastIntensity != intensity)) {
			mLastIntensity = intensity;

			LogUtil.d(TAG, "updateFilter:" + mLastIntensity + " -> " + intensity);

			// Intensity maps to alpha 0..160, e.g. 0.5 gives 80; a stored percent above 100 is
			// still capped at 160.
			int trueAlpha = (int)(mLastIntensity * 160);
			trueAlpha = Math.min(trueAlpha, 160);

			// The shift pair clears the alpha byte of mColor and keeps its RGB, and the new alpha
			// goes into the top byte.
			mAppliedColor = (mColor << 8 >>> 8) + (trueAlpha << 24);

			LogUtil.d(TAG, "updateFilter: real alpha:" + trueAlpha + ", color:" + Integer.toHexString(mAppliedColor));

			mFilterView.setBackgroundColor(mAppliedColor);
			mFilterView.invalidate();
			mColor = mAppliedColor;
		}
	}

	private boolean startFilter() {
		boolean result = false;
		try {
			WindowManager windowManger = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

			// A system-overlay window covering the whole screen with a translucent pixel format,
			// so the colored background tints what lies below it.
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
			try {
				windowManger.addView(mFilterView, params);
			}
			catch (Exception e) {
				// the view may already be attached
			}

			// Pending hide and remove steps are dropped, so enabling during a fade-out keeps the
			// view attached instead of detaching it afterward.
			mHandler.removeCallbacks(mHideRunnable);
			mHandler.removeCallbacks(mRemoveRunnable);

			mFadeInAnimation.cancel();
			mFadeOutAnimation.cancel();

			mFadeInAnimation.reset();
			mFadeOutAnimation.reset();

			mFilterView.setVisibility(View.VISIBLE);
			mFilterView.startAnimation(mFadeInAnimation);

			result = true;
		}
		catch (Exception e) {
			LogUtil.e(TAG, "Error on StartScreenFilter", e);
		}
		return result;
	}

	private void stopFilter() {
		try {
			// Clears earlier pending steps and animation state so only one hide sequence is
			// queued.
			mHandler.removeCallbacks(mHideRunnable);
			mHandler.removeCallbacks(mRemoveRunnable);

			mFadeInAnimation.cancel();
			mFadeOutAnimation.cancel();

			mFadeInAnimation.reset();
			mFadeOutAnimation.reset();

			mHandler.post(mHideRunnable);
		}
		catch (Exception e) {
			LogUtil.e(TAG, "Error on StopFilter", e);
		}
	}

	private synchronized void removeFilterView() {
		try {
			WindowManager windowManger = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			windowManger.removeView(mFilterView);
		}
		catch (Exception e) {
			// the view may not be attached
		}
		finally {
			// Set even when removal throws, so the view ends up hidden either way.
			mFilterView.setVisibility(View.GONE);
		}
	}
}
