/*
 * The alert screen here is the base full-screen alarm alert, shown with a layout whose clock parts
 * come from the alarm's widget. onCreate runs the base setup first, then loads that widget's
 * preferences and gives the digital clock the widget's locale and the alarm's set hour and
 * minutes. It finishes by calling refreshClock, which copies the widget's current clock bitmap
 * into the image view. If a view or the widget control is not found, that part is skipped and only
 * a warning is logged.
 */
package com.selrato.myowncalendar.alarm;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;

import com.selrato.alarm.DigitalClock;
import com.selrato.alarm.app.AlarmAlertFullScreen;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.LogUtil;
import com.selrato.common.widget.multiwaveview.GlowPadView;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.preference.PreferenceControl;
import com.selrato.myowncalendar.widget.WidgetViewControl;

public class CustomAlarmAlertFullScreen extends AlarmAlertFullScreen
	implements GlowPadView.OnTriggerListener {

	private DigitalClock digitalClock;
	private SharedPreferences preferences;

	// for debug support ///////////////////////////////////////////////////////////////////////////
	private static final String TAG = CustomAlarmAlertFullScreen.class.getSimpleName();

	// Overriding methods ////////////////////////////////////////////////////////////// Protected ////
	/**
	 * onCreate:
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Base setup runs before any view lookup or use of mAlarm below.
		super.onCreate(savedInstanceState);

		preferences = MultiPreferences.getSharedPreference(getApplicationContext(), mAlarm.widget_id);

		digitalClock = (DigitalClock)findViewById(R.id.digitalClock);
		if (digitalClock != null ) {
			if (mAlarm != null) {
				digitalClock.setLocale(PreferenceControl.getLocale(this.getApplicationContext(), mAlarm.widget_id));
				digitalClock.setLive(false);
				digitalClock.setWidgetId(mAlarm.widget_id);
				// The clock is given the alarm's own hour and minutes, not the current time.
				digitalClock.updateTime(mAlarm.hour, mAlarm.minutes);
			}
		}
		refreshClock();
	}

	@Override
	protected int getLayoutResId() {
		// Both digitalClock and clockImage are looked up in this layout; each one that is missing
		// is skipped.
		return R.layout.custom_alarm_alert;
	}

	@Override
	protected void refreshClock() {
		// set widget values:
		ImageView imageView = (ImageView)findViewById(R.id.clockImage);
		if (imageView != null) {
			// The control is looked up by the alarm's widget id; with none registered, the image
			// keeps what it had.
			WidgetViewControl widgetView = MyOwnCalendarProvider.getWidgetViewControl(mAlarm.widget_id);
			if (widgetView != null) {
				imageView.setImageBitmap(widgetView.getClockBitmap());
				// Forces the image view to redraw with the new bitmap.
				findViewById(R.id.clockImage).invalidate();
			} else {
				LogUtil.w(TAG, "no widgetview:"+mAlarm);
			}
		} else {
			LogUtil.w(TAG, "no widget image view:"+mAlarm);
		}
	}
}
