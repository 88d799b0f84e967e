/*
 * Base for a switchable feature tied to one widget: it holds an enabled flag and a target widget
 * id, and saves the id under a key that each subclass supplies. Setting a new target runs the
 * subclass's doTask at once. restoreSetting reloads the saved id, and the constructor picks the
 * preferences before any subclass constructor body runs.
 */
package com.selrato.myowncalendar.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.LogUtil;
import com.selrato.myowncalendar.preference.PreferenceControl;

public abstract class FunctionBase {
	private static final String TAG = "FunctionBase";

	protected Context mContext;
	protected boolean mEnabled;
	protected int mTargetWidgetId = 0;

	public FunctionBase(Context context) {
		mContext = context;
		setupPreference();
	}

	protected abstract String getTargetIdPrefKey();

	/**
	 * Falls back to the per-context preferences when no common set exists; if both are null, only
	 * a log line records it.
	 */
	protected void setupPreference() {
		mPreferences = PreferenceControl.getCommonPreferences();
		if (mPreferences == null) {
			mPreferences = MultiPreferences.getSharedPreference(mContext);
		}
		if (mPreferences == null) {
			LogUtil.e(TAG, "mPreferences is null");
		}
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean flag) {
		mEnabled = flag;
	}

	public synchronized void setTargetWidget(int widgetId, Time time) {

		mPreferences.edit().putInt(getTargetIdPrefKey(), widgetId).commit();

		// The id is saved either way, but doTask runs only when the target really changes, e.g. 5
		// to 7, not 7 to 7.
		if (widgetId != mTargetWidgetId) {
			mTargetWidgetId = widgetId;
			doTask(time);
		} else {
			mTargetWidgetId = widgetId;
		}
	}

	public void restoreSetting() {
		// Gives 0 when nothing is stored, the same value a fresh instance starts with.
		mTargetWidgetId = mPreferences.getInt(getTargetIdPrefKey(), 0);
	}

	public synchronized boolean isTargetWidget(int widgetId) {
		return (mTargetWidgetId == widgetId);
	}

	public abstract void setParameter(String key, Object value);
	public abstract void doTask(Time time);
	public abstract void destroy();

	SharedPreferences mPreferences;
}
