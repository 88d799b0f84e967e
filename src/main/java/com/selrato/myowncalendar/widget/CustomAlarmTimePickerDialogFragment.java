/*
 * Shows a TimePickerDialog for an alarm passed in the fragment arguments, in that alarm widget's
 * 12- or 24-hour mode. When a time is set, the alarm and the new time go to the parent fragment if
 * it is an AbstractAlarmClockFragment; otherwise the choice is dropped. It must be built with
 * newInstance, since both callbacks read the alarm back from the arguments.
 */
package com.selrato.myowncalendar.widget;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TimePicker;

import com.selrato.alarm.Alarm;
import com.selrato.alarm.app.AbstractAlarmClockFragment;
import com.selrato.alarm.app.AlarmAppImpl;

/**
 * Edits an alarm's time in its widget's 12/24 hour mode, and hands the time to the alarm list
 * that opened it (as its child fragment), which sets the alarm.
 */
public class CustomAlarmTimePickerDialogFragment extends DialogFragment
		implements TimePickerDialog.OnTimeSetListener {

	private static final String KEY_ALARM = "intent.extra.alarm";

	public static CustomAlarmTimePickerDialogFragment newInstance(Alarm alarm) {
		CustomAlarmTimePickerDialogFragment fragment = new CustomAlarmTimePickerDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(KEY_ALARM, alarm);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments survive the fragment being recreated, so the dialog can be rebuilt after a
		// configuration change.
		Alarm alarm = getArguments().getParcelable(KEY_ALARM);
		return new TimePickerDialog(getActivity(), this, alarm.hour, alarm.minutes,
				AlarmAppImpl.getAlarmInstance().get24HourMode(getActivity(), alarm.widget_id));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// getParentFragment is non-null only when the dialog was shown through a parent's child
		// fragment manager.
		Fragment parent = getParentFragment();
		if (parent instanceof AbstractAlarmClockFragment) {
			// The alarm is read again from the arguments, so processTimeSet receives the alarm as
			// it was first given, with the new time passed separately.
			Alarm alarm = getArguments().getParcelable(KEY_ALARM);
			((AbstractAlarmClockFragment) parent).processTimeSet(alarm, hourOfDay, minute);
		}
	}
}
