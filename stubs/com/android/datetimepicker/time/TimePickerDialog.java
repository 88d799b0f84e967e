/*
 * Stand-in for AOSP's datetimepicker dialog (com.android.datetimepicker.time.TimePickerDialog),
 * which no registry serves. A support DialogFragment (shown with a support FragmentManager) holding
 * a RadialPickerLayout; OK hands the picked hour and minute to the listener.
 */
package com.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TimePickerDialog extends DialogFragment {

	public interface OnTimeSetListener {
		void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
	}

	private OnTimeSetListener mListener;
	private int mHour;
	private int mMinute;
	private boolean mIs24Hour;

	public static TimePickerDialog newInstance(final OnTimeSetListener listener,
			final int hourOfDay, final int minute, final boolean is24HourMode) {
		final TimePickerDialog dialog = new TimePickerDialog();
		dialog.mListener = listener;
		dialog.mHour = hourOfDay;
		dialog.mMinute = minute;
		dialog.mIs24Hour = is24HourMode;
		return dialog;
	}

	@Override
	@SuppressWarnings("deprecation") // getHour/setHour need API 23
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final RadialPickerLayout picker = new RadialPickerLayout(getActivity());
		picker.setIs24HourView(mIs24Hour);
		picker.setCurrentHour(mHour);
		picker.setCurrentMinute(mMinute);
		// A plain AlertDialog with OK and Cancel around the picker, where the library draws its
		// own layout with a Done button.
		return new AlertDialog.Builder(getActivity())
				.setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// A dialog rebuilt by the system after a restart has no listener.
						if (mListener != null) {
							mListener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
