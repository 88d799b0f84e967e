/*
 * Runs an extra "after" listener each time a click or change is handled, following the listener
 * set from outside. The overridden setters only store the outside listeners in fields. onBindView
 * installs wrapper listeners on the base Preference that read those fields when an event fires, so
 * the setters work whether called before or after binding. Each wrapper returns the outside
 * listener's result, or false when none is set or when either listener throws.
 */
package com.selrato.common.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * 外部から設定したClickListener, ChangeListener実行前後に追加処理を行えば常に実行されるPreferenceの抽象クラス
 * 
 *
 */
public abstract class PreferenceWithTrigger extends Preference {

	/**
	 * Read by the wrappers at event time and never handed to the base class.
	 */
	Preference.OnPreferenceChangeListener changeListener = null;
	Preference.OnPreferenceClickListener clickListener = null;
	/**
	 * Run after the outside listener, and their return value is ignored.
	 */
	Preference.OnPreferenceChangeListener afterChangeListener = null;
	Preference.OnPreferenceClickListener afterClickListener = null;

	public PreferenceWithTrigger(Context context) {
		super(context);
	}

	public PreferenceWithTrigger(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PreferenceWithTrigger(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Runs on every bind and replaces the base class's wrappers with new ones.
		try {
			// The wrappers go to the base class: this class's setters only keep the outside
			// listeners that the wrappers call.
			super.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					boolean isContinue = false;
					try {
						isContinue = 
							clickListener == null ?
								false :
								clickListener.onPreferenceClick(preference)
							;
						if (afterClickListener != null){
							afterClickListener.onPreferenceClick(preference);
						}
					} catch (Exception e) {
						Log.e("PreferenceWithTrigger::setOnPreferenceClickListener",
								e.getMessage());
						// An exception in the after listener also turns the result to false, even
						// when the outside listener returned true.
						isContinue = false;
					}
					return isContinue;
				}
			});
			super.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					boolean isContinue = false;
					try {
						// With no outside change listener this is false, so the base Preference
						// rejects the new value.
						isContinue =
							changeListener == null ?
								false :
								changeListener.onPreferenceChange(preference, newValue)
							;
						if (afterChangeListener != null) {
							afterChangeListener.onPreferenceChange(preference, newValue);
						}
					} catch (Exception e) {
						Log.e("PreferenceWithTrigger::setOnPreferenceClickListener",
								e.getMessage());
						isContinue = false;
					}
					return isContinue ;
				}
			});
		} catch (Exception e) {
			Log.e("PreferenceWithTrigger", e.getMessage());
		}
	}

	@Override
	public void setOnPreferenceChangeListener(
			OnPreferenceChangeListener onPreferenceChangeListener) {
		changeListener = onPreferenceChangeListener;
	}

	@Override
	public void setOnPreferenceClickListener(
			OnPreferenceClickListener onPreferenceClickListener) {
		clickListener = onPreferenceClickListener;
	}
	
	public void setAfterPreferenceChangeListener(
			OnPreferenceChangeListener onPreferenceChangeListener) {
		afterChangeListener = onPreferenceChangeListener;
	}

	public void setAfterPreferenceClickListener(
			OnPreferenceClickListener onPreferenceClickListener) {
		afterClickListener = onPreferenceClickListener;
	}

}
