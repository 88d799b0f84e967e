/*
 * Creates a date picker dialog opened on the calendar date returned for a stored offset in
 * seconds, and tries to hide its year spinner. The listener and offset must be set before the
 * dialog is created, since onCreateDialog reads them then.
 */
package com.selrato.common.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.selrato.common.util.DateTimeUtil;
import com.selrato.common.util.LogUtil;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment {

	DatePickerDialog.OnDateSetListener dateSetListener;
	long dateOffsetSec;
	/**
	 * Defaults to true, and nothing in this class changes it.
	 */
	boolean hideYearPicker = true;

	public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
		this.dateSetListener = listener;
	}

	public void setDateOffsetSec(long offsetSec) {
		this.dateOffsetSec = offsetSec;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar cal = DateTimeUtil.getDateFromDifferenceSec(dateOffsetSec);
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed unchanged.
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
		if (hideYearPicker) {
			try {
				// Looks up the platform's internal view id named year; when no view is found the
				// year stays visible and a warning is logged, and any exception, such as a failed
				// cast, is logged while the dialog is still returned.
				int yearPickerId = Resources.getSystem().getIdentifier("year", "id", "android");
				final NumberPicker yearSpinner = (NumberPicker) dialog.getDatePicker().findViewById(yearPickerId);
				if (yearSpinner != null) {
					yearSpinner.setVisibility(View.GONE);
				} else {
					LogUtil.w("DatePickerDialogFragment", "failed to disable year: number picker is null");
				}
			} catch (Exception e) {
				LogUtil.e("DatePickerDialogFragment", "failed to disable:" + e.getMessage());
			}
		}
		return dialog;
	}

}
