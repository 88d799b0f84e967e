package com.selrato.common.widget;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

/**
 * カレンダービューを非表示にしたDatePickerDialog
 *
 */
public class CustomDatePickerDialog extends AlertDialog implements
DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {
	private final DatePicker datePicker;
	private final DatePickerDialog.OnDateSetListener dateSetListener;
	private boolean pendingInit = true;
	/** Set once OK has given out the date or the dialog was cancelled, so onStop gives none. */
	private boolean closed;

	/**
	 * Looks up a resource id of the Android framework by name.
	 */
	private static int getResourceId(String name, String type) {
		return Resources.getSystem().getIdentifier(name, type, "android");
	}

	public CustomDatePickerDialog(Context context, int theme,
			DatePickerDialog.OnDateSetListener listener, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, theme);
		dateSetListener = listener;
		final Context themeContext = getContext();
		setButton(DialogInterface.BUTTON_POSITIVE, themeContext
				.getText(android.R.string.ok), this);
		setIcon(0);
		final LayoutInflater inflater = (LayoutInflater) themeContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout and view ids belong to the framework and are looked up by name at run time;
		// getIdentifier returns 0 for an unknown name, so this depends on the platform keeping
		// these names.
		final View view = inflater.inflate(getResourceId("date_picker_dialog", "layout"), null);
		setView(view);
		datePicker = (DatePicker) view.findViewById(getResourceId("datePicker", "id"));
		// Registers this dialog as change listener so onDateChanged receives every edit.
		datePicker.init(year, monthOfYear, dayOfMonth, this);
		// setCalendarViewShown exists only from API 11. Older pickers have no calendar view to
		// hide.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datePicker.setCalendarViewShown(false);
		}
		markInitialized();
	}

	public CustomDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		// Theme 0 selects the context's default alert dialog theme.
		this(context, 0, callBack, year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		notifyDateSet();
		closed = true;
	}

	@Override
	public void cancel() {
		closed = true;
		super.cancel();
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		datePicker.init(year, month, day, this);
		markInitialized();
	}

	/**
	 * Gets the {@link DatePicker} contained in this dialog.
	 *
	 * @return The date picker.
	 */
	public DatePicker getDatePicker() {
		return datePicker;
	}

	/**
	 * Sets the current date.
	 *
	 * @param year
	 *            The date year.
	 * @param monthOfYear
	 *            The date month.
	 * @param dayOfMonth
	 *            The date day of month.
	 */
	public void updateDate(int year, int monthOfYear, int dayOfMonth) {
		datePicker.updateDate(year, monthOfYear, dayOfMonth);
	}

	/**
	 * Notifies the listener, if such, for a change in the selected date.
	 */
	private void notifyDateSet() {
		if (dateSetListener != null) {
			// Clearing focus first commits a value still being typed in a picker field before it
			// is read.
			datePicker.clearFocus();
			dateSetListener.onDateSet(datePicker, datePicker.getYear(),
					datePicker.getMonth(), datePicker.getDayOfMonth());
		}
	}

	/**
	 * onStop を override して、プログラムから dismiss() された場合でも
	 * dateSetListener が通知を受け取るようにする
	 */
	@Override
	protected void onStop() {
		// A stop notifies only when neither OK nor a cancel (back or an outside tap) closed the
		// dialog, as when a program dismisses it.
		if (!closed) {
			notifyDateSet();
		}
		closed = false;

		super.onStop();
	}

	/**
	 * Marks that the dialog is initialized.
	 */
	private void markInitialized() {
		if (pendingInit) {
			pendingInit = false;
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This returns a Bundle with the current year, month, and day values from
	 * {@link #getDatePicker}.
	 * </p>
	 */
	@Override
	public Bundle onSaveInstanceState() {
		final Bundle state = super.onSaveInstanceState();
		// Month is stored as DatePicker reports it, 0 for January.
		state.putInt("year", datePicker.getYear());
		state.putInt("month", datePicker.getMonth());
		state.putInt("day", datePicker.getDayOfMonth());
		return state;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This sets the {@link #getDatePicker} current year, month, and day to the
	 * values stored in the inState Bundle.
	 * </p>
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		final int year = savedInstanceState.getInt("year");
		final int month = savedInstanceState.getInt("month");
		final int day = savedInstanceState.getInt("day");
		// Missing keys read as 0. Re-initialising also keeps this dialog as the change listener.
		datePicker.init(year, month, day, this);
	}
}
