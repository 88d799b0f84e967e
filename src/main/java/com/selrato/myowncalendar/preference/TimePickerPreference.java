/*
 * Stores a time of day as minutes since midnight under the preference key and edits it with a
 * radial TimePickerDialog. The constructor reads the default_hour and default_minute attributes,
 * falling back to the current time when both are missing. getSetting loads the stored minutes into
 * hour and minute, and the setPreference methods write them back and refresh the summary. A click,
 * wired in onBindView, opens the dialog, whose listener saves the choice and then notifies change
 * listeners with the minute count.
 */
package com.selrato.myowncalendar.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.selrato.common.util.LogUtil;

import java.util.Calendar;

/**
 * Shows a {@link TimePickerDialog}.
 * <br />
 * 追加属性：default_hour, default_minute (時刻の初期値。どちらも無い場合は現在時刻)
 */
public class TimePickerPreference extends Preference {

	/**
	 * getSetting and setPreference(int) normalize these to hour 0–23 and minute 0–59.
	 */
	private int hour, minute;

	/**
	 * Passed to every dialog created; defaults to 24-hour.
	 */
	private boolean is24h=true;

	/**
	 * Set only when the context is a FragmentActivity; the dialog is shown through it.
	 */
	FragmentManager fragmentManager;

	// コンストラクタ三種 (onCreateView メソッド内でビュー生成)
	public TimePickerPreference(Context context) {
		this(context,null);
	}

	public TimePickerPreference(Context context,AttributeSet attrs) {
		this(context, attrs,android.R.attr.preferenceStyle);
	}

	public TimePickerPreference(Context context,AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		if (context instanceof FragmentActivity) {
			fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
		}

		boolean hasHour = false;
		String value = (attrs == null) ? null : attrs.getAttributeValue(null, "default_hour");
		if (value != null) {
			hour=Integer.valueOf(value);
			hasHour = true;
		}
		boolean hasMinute = false;
		value = (attrs == null) ? null : attrs.getAttributeValue(null, "default_minute");
		if (value != null) {
			minute=Integer.valueOf(value);
			hasMinute = true;
		}
		// Only when neither attribute is given does the current time fill both; if only one is
		// given, the other stays 0.
		if(!hasHour && !hasMinute){
			Time t=new Time();
			t.setToNow();
			hour=t.hour;
			minute=t.minute;
		}
		String.format("initialize: pref_key: %s, default: %d:%d",
						this.getKey(), hour, minute);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View v = super.onCreateView(parent);
		initSummary();
		return v;
	}

	public void initSummary() {
		// 初期値を描く
		getSetting();
		updateSummary();
	}

	public int getSetting(){
		int setting=0;
		try{
			SharedPreferences pref = this.getSharedPreferences();
			if(pref==null) {
				// With no preference store, the in-memory time is used, converted to minutes.
				setting=hour*60+minute;
			}else{
				setting = pref.getInt(this.getKey(),
					(hour * 60 + minute));
			}
			// For example, 1505 minutes gives hour 25 % 24 = 1 and minute 5, shown as 01:05, while
			// 1505 is still returned.
			hour = (setting / 60) % 24;
			minute = setting % 60;
			
		} catch (Exception ex){
			LogUtil.e("TimePickerPreference","getSetting", ex);
		}
		return setting;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
// クリック時処理
		try {
			// The click listener is reattached on every bind.
			setOnPreferenceClickListener(new OnPreferenceClickListener(){

				@Override
				public final boolean onPreferenceClick(Preference preference) {
// 時間設定ダイアログを作成して表示
					TimePickerDialog dialog = createDialog();
					dialog.show(fragmentManager, null);
					return true;
				}
				
			});
		} catch (Exception ex) {
			LogUtil.e("TimePickerPreference", "error on onBindView", ex);
		}
	}

	public void setPreference(int newHour, int newMinute){    // SharedPreferencesに時間を保存
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // Stored as hour*60+minute, so 13:45 becomes 825.
        editor.putInt(getKey(), newHour*60+newMinute);
        editor.commit();
        hour = newHour;
        minute = newMinute;
        updateSummary();
    }
	public void setPreference(int value){// SharedPreferencesに分単位で時間を保存
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		// The raw value is stored as given while the hour wraps within a day: 1500 saves 1500 but
		// shows 01:00.
		hour=(value/60)%24;
		minute=(value%60);
		editor.putInt(this.getKey(), value);
		editor.commit();
		updateSummary();
	}

	protected void updateSummary() {
		setSummary(getTimeString());
	}

	protected Calendar getCurrentTime(){
		Calendar calendar= Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		return calendar;
	}

	public Time getTime(){
		Time time= new Time();
		time.setToNow();
		// Keeps today's date and the current second, replacing only hour and minute.
		time.set(time.second, minute, hour, time.monthDay, time.month, time.year);
		return time;
	}
	
	protected String getTimeString() {
		// The summary always uses two-digit 24-hour form, whatever is24h says.
		return String.format("%02d:%02d", hour, minute);
	}

	protected TimePickerDialog createDialog() {
		TimePickerDialog dialog = null;
		try{
			// The dialog opens at the current hour and minute; if creating it throws, null is
			// returned.
			dialog=TimePickerDialog.newInstance(new OnTimeSetListener(), hour, minute, is24h);
		} catch (Exception ex) {
			LogUtil.e("TimePickerPreference", "createDialog", ex);
		}
		return dialog;
	}
	public void setIs24h(boolean is24h){
		this.is24h=is24h;
	}
	protected TimePickerDialog createDialog(int hourOfDay, int minute) {
		return TimePickerDialog.newInstance(new OnTimeSetListener(), hourOfDay, minute, is24h);
	}

	/* TimePickerDialog のイベントリスナ */
	public class OnTimeSetListener implements TimePickerDialog.OnTimeSetListener{
		@Override
		public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {// ダイアログで選択された時刻のセット
			// The value is saved before callChangeListener runs and its result is ignored, so a
			// listener cannot veto the change.
			setPreference(hourOfDay, minute);
			callChangeListener((hourOfDay * 60 + minute));
		}
	}
}
