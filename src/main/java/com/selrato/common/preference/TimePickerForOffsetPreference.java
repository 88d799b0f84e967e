/*
 * Stores a time difference in seconds as a long under the preference key and shows it as a clock
 * time in the summary. getSetting loads the stored value, or defaultValue from the unnamespaced
 * default_value attribute, into the offset field. updateSummary, getTime and createDialog all
 * convert that field through DateTimeUtil. Clicking opens a 24-hour TimePickerDialog preset from
 * the offset. The chosen hour and minute pass through setPreference, which converts them with
 * DateTimeUtil.getTimeDifferenceSec, commits them and refreshes the summary.
 */
package com.selrato.common.preference;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.selrato.common.util.DateTimeUtil;
import com.selrato.common.util.LogUtil;

import java.util.Calendar;

public class TimePickerForOffsetPreference extends Preference {
	long defaultValue = 0l;
	long offset = 0l;


	public TimePickerForOffsetPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// The attribute is read without a namespace; a non-numeric value makes Long.parseLong
		// throw from the constructor.
		final String value = attrs.getAttributeValue(null, "default_value");
		if (value != null) {
			defaultValue = Long.parseLong(value);
		}

	}

	public TimePickerForOffsetPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final String value = attrs.getAttributeValue(null, "default_value");
		if (value != null) {
			defaultValue = Long.parseLong(value);
		}

	}

	public TimePickerForOffsetPreference(final Context context) {
		// Without attributes defaultValue stays 0.
		super(context);
	}


	@Override
	protected View onCreateView(final ViewGroup parent) {
		final View view= super.onCreateView(parent);
		initSummary();
		return view;

	}

	public void initSummary() {
		// getSetting is called for its side effect of loading the offset field, which
		// updateSummary then formats.
		getSetting();
		updateSummary();
	}

	/**
	 * SharedPreference上で保存した時差を取得する。
	 * @return 時差 未設定の場合はデフォルト値を返す。
	 */
	public long getSetting() {
		final SharedPreferences sharedPreferences = getSharedPreferences();

		// Overwrites the offset field; every summary and dialog reads that field rather than
		// storage.
		offset = sharedPreferences.getLong(getKey(), defaultValue);

		return offset;
	}

	@Override
	protected void onBindView(final View view) {
		super.onBindView(view);
		try {
			setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					createDialog().show();
					// Returning true marks the click as handled once the dialog is shown.
					return true;
				}
			});
		} catch (final Exception e) {
			LogUtil.e("TimePickerForOffsetPreference", "error on onBindView", e);
		}
	}

	public void setPreference(final int hour, final int minute) {
		final long sec = DateTimeUtil.getTimeDifferenceSec(hour, minute);

		final SharedPreferences sharedPreferences = getSharedPreferences();
		final SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putLong(getKey(), sec);
		editor.commit();

		// The field is updated after the commit, so updateSummary shows the value just saved.
		offset = sec;
		updateSummary();
	}

	public void setPreference(final long sec) {
		setPreference(sec, false);
	}

	public void setPreference(final long difference, final boolean isMsec) {
		final SharedPreferences sharedPreferences = getSharedPreferences();
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		// Milliseconds are truncated by integer division, for example 32,400,000 gives 32,400 s
		// and 1,999 gives 1 s.
		if(isMsec) offset = difference/1000;
		else offset = difference;
		editor.putLong(getKey(), offset);
		editor.commit();

		updateSummary();
	}



	protected void updateSummary() {
		getCurrentTime();
		setSummary(getTimeString());
	}

	protected Calendar getCurrentTime() {
		return DateTimeUtil.getTimeFromDifferenceSec(offset);
	}
	public class OnTimeSetListener implements TimePickerDialog.OnTimeSetListener {

		@Override
		public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
			setPreference(hourOfDay, minute);
		}

	}


	/** get current preference time.   */
	public Time getTime() {
		return DateTimeUtil.getAndroidTimeFromDifferenceSec(offset);
	}
	protected String getTimeString() {
		return DateTimeUtil.getTimeString(getContext(), DateTimeUtil.getTimeFromDifferenceSec(offset));
	}

	protected TimePickerDialog createDialog() {
		// The picker opens at the hour and minute obtained by converting the current offset.
		final Calendar c = getCurrentTime();
		final int hour = c.get(Calendar.HOUR_OF_DAY);
		final int minute = c.get(Calendar.MINUTE);
		// The final argument true opens the picker in 24-hour mode.
		return new TimePickerDialog(getContext(),
				new OnTimeSetListener(),
				hour, minute, true);
	}


	protected TimePickerDialog createDialog(final int hour, final int minute) {
		return new TimePickerDialog(getContext(),
				new OnTimeSetListener(),
				hour, minute, true);
	}

}
