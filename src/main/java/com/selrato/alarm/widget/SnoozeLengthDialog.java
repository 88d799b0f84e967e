/*
 * A preference that edits a snooze length with a NumberPicker limited to 1..30 and stores it as a
 * string. mSnoozeMinutes carries the value between steps. onSetInitialValue fills it from storage
 * or the XML default, the dialog view starts from it, and a positive close writes the picker's
 * value back and refreshes the summary.
 */
package com.selrato.alarm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.selrato.common.R;

/** The snooze length in minutes (1 to 30), kept as a string like a ListPreference value. */
public class SnoozeLengthDialog extends DialogPreference {

	private static final String DEFAULT_SNOOZE_TIME = "10";

	private NumberPicker mNumberPicker;
	private int mSnoozeMinutes = Integer.parseInt(DEFAULT_SNOOZE_TIME);

	public SnoozeLengthDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogTitle(R.string.alarm_snooze_duration_title);
	}

	@Override
	protected View onCreateDialogView() {
		mNumberPicker = new NumberPicker(getContext());
		mNumberPicker.setMinValue(1);
		mNumberPicker.setMaxValue(30);
		mNumberPicker.setValue(mSnoozeMinutes);
		return mNumberPicker;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// A restore reads the stored string, defaulting to "10". Otherwise the XML default is
		// used, or "10" without one, and is persisted so later reads find it.
		String value = restorePersistedValue ? getPersistedString(DEFAULT_SNOOZE_TIME)
				: defaultValue == null ? DEFAULT_SNOOZE_TIME : (String) defaultValue;
		// A stored value that is not a number throws NumberFormatException here.
		mSnoozeMinutes = Integer.parseInt(value);
		if (!restorePersistedValue) {
			persistString(value);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Clearing focus makes the picker commit a number still being typed before getValue
			// reads it.
			mNumberPicker.clearFocus();
			mSnoozeMinutes = mNumberPicker.getValue();
			persistString(Integer.toString(mSnoozeMinutes));
			setSummary();
		}
	}

	/** Shows the snooze length as the summary. */
	public void setSummary() {
		// The plural form and the inserted number are both the minute count, for example "1"
		// against "10".
		setSummary(getContext().getResources().getQuantityString(R.plurals.alarm_snooze_duration_summary,
				mSnoozeMinutes, mSnoozeMinutes));
	}
}
