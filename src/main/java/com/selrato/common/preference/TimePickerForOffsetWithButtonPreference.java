/*
 * Reuses the parent's storage, click handling and dialogs, but converts the stored long with
 * DateTimeUtil.getTimeSec and getTimeFromSec instead of the parent's difference helpers, with -1
 * as the default for an unset value. The summary shows the stored time, or the current time while
 * unset, in the format chosen by is24h. Tapping the row opens a time picker at the stored time.
 * The widget button writes the stored value back and then forwards the click to the listener set
 * through setOnButtonClickListener. Both overridden setPreference methods write the seconds and
 * the summary directly and leave the parent's offset field untouched.
 */
package com.selrato.common.preference;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selrato.common.R;
import com.selrato.common.util.DateTimeUtil;
import com.selrato.common.util.LogUtil;

import java.util.Calendar;

public class TimePickerForOffsetWithButtonPreference extends TimePickerForOffsetPreference {
	static final String nullKey = null;

	LinearLayout layout;
	boolean is24h = true;
	Button button;
	View.OnClickListener clickListener;


	public  TimePickerForOffsetWithButtonPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// Assigned after super, so it replaces any default_value attribute the parent constructor
		// parsed.
		defaultValue = -1;
		setWidgetLayoutResource(R.layout.preference_with_button);
	}

	public TimePickerForOffsetWithButtonPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		defaultValue = -1;
		setWidgetLayoutResource(R.layout.preference_with_button);
	}

	public TimePickerForOffsetWithButtonPreference(final Context context, final boolean is24h) {
		super(context);
		defaultValue = -1;
		setWidgetLayoutResource(R.layout.preference_with_button);
		setIs24h(is24h);
	}
	public TimePickerForOffsetWithButtonPreference(final Context context) {
		super(context);
		defaultValue = -1;
		setWidgetLayoutResource(R.layout.preference_with_button);
	}
	public void setIs24h(final boolean is24h) {
		this.is24h = is24h;
	}


	@Override
	protected View onCreateView(final ViewGroup parent) {
		final View view= super.onCreateView(parent);
		layout = (LinearLayout) view;
		initSummary();
		return view;

	}


	@Override
	public void initSummary() {
		DateTimeUtil.getTimeFromSec(getSetting());
		final Calendar time;
		// A stored value equal to defaultValue means unset, so the summary shows the current time
		// instead.
		if(getSetting() == defaultValue) time = Calendar.getInstance();
		else time = DateTimeUtil.getTimeFromSec(getSetting());
		setSummary(DateTimeUtil.getTimeString(getContext(), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), is24h));

	}


	@Override
	protected void onBindView(final View view) {
		super.onBindView(view);
		try {
			layout = (LinearLayout) view;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final long time = getSetting();
					// -1 matches the defaultValue every constructor sets, so it means no time has
					// been stored.
					if (time == -1) {
						// Uses the parent's createDialog, which derives hour and minute from the
						// offset just loaded by getSetting.
						createDialog().show();
					} else {
						final Calendar c = DateTimeUtil.getTimeFromSec(time);
						final TimePickerDialog dialog =
								createDialog(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
						dialog.show();
					}

				}
			});

			button = (Button) view
					.findViewById(R.id.preferenceButton);
			if(button == null) {
				LogUtil.e("TimePickerWithButtonPreference", "Failed to get button");
			}
			// The listener is captured at bind time, so a listener set later through
			// setOnButtonClickListener applies only after the view is bound again.
			button.setOnClickListener(this.new OnButtonClickListener(clickListener));


		} catch (final Exception e) {
			LogUtil.e("TimePickerWithButtonPreference", e.getMessage());
		}
	}
	public class OnButtonClickListener implements View.OnClickListener {
		View.OnClickListener listener;
		public OnButtonClickListener(final View.OnClickListener listener) {
			this.listener = listener;
		}
		@Override
		public void onClick(final View v) {
			final long time = getSetting();
			if (time == -1) {
				final Calendar c = DateTimeUtil.getTimeFromSec(getSetting());
				createDialog(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)).show();
			}
			// In both cases the current stored value is written back and the summary refreshed
			// before the external listener runs; a time picked later is saved separately through
			// setPreference(int, int).
			setPreference(time);
			if(listener != null) {
				listener.onClick(v);
			}
		}

	}
	public void setOnButtonClickListener(final View.OnClickListener listener) {
		clickListener = listener;
	}


	@Override
	public void setPreference(final int hour, final int minute) {
		// Converted with getTimeSec, not the parent's getTimeDifferenceSec, and the summary is
		// built from the raw hour and minute.
		final long sec = DateTimeUtil.getTimeSec(hour, minute);
		setSummary(DateTimeUtil.getTimeString(getContext(), hour, minute, is24h));
		final Calendar c =Calendar.getInstance();
		c.set(Calendar.HOUR, hour);
		c.set(Calendar.MINUTE,minute);


		final SharedPreferences sharedPreferences = getSharedPreferences();
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(getKey(), sec);
		editor.commit();
	}

	@Override
	public void setPreference(final long time) {
		// The stored seconds are decoded back into a Calendar only to format the summary; the
		// value is persisted unchanged.
		final Calendar c = DateTimeUtil.getTimeFromSec(time);
		setSummary(DateTimeUtil.getTimeString(getContext(), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), is24h));


		final SharedPreferences sharedPreferences = getSharedPreferences();
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(getKey(), time);
		editor.commit();
	}
}
