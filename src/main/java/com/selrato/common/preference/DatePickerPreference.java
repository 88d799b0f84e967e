/*
 * A preference storing a date as a long under its key, converted to and from a Calendar by
 * DateTimeUtil, and showing month and day as its summary. Each click builds a new date dialog from
 * the stored value, with the year spinner hidden by default. On confirmation the listener reports
 * new minus old value to an optional offset listener, stores the new value and refreshes the
 * summary.
 */
package com.selrato.common.preference;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.selrato.common.ApiHelper;
import com.selrato.common.util.DateTimeUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.common.widget.CustomDatePickerDialog;

import java.util.Calendar;

public class DatePickerPreference extends Preference {
	public interface OnSetOffsetDiffListener {
		abstract void onDateSetOffset(DatePicker view, long offset);
	}
	
	//CONFIGS
	boolean hideYearPicker = true;
	/**
	 * Fallback for getSetting. The two attribute constructors require default_value to hold a
	 * decimal long, or parseLong throws; the one-argument constructor leaves it at 0.
	 */
	long defaultDate;

	/**
	 * Receives the difference between a newly chosen date and the stored one.
	 */
	OnSetOffsetDiffListener offsetDiffListener; 
		
	public DatePickerPreference(Context context) {
		super(context);
	}

	public DatePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		defaultDate =Long.parseLong(attrs.getAttributeValue(null, "default_value"));
	}
	public DatePickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		defaultDate =Long.parseLong(attrs.getAttributeValue(null, "default_value"));
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		View v = super.onCreateView(parent);
		initSummary();

		return v;
	}
	
	public void initSummary(){
		Calendar c = DateTimeUtil.getDateFromDifferenceSec(getSetting());
		// Calendar.MONTH is zero-based, so January is passed as 0.
		setSummary(DateTimeUtil.getDateString(getContext(), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
	}
	
	public long getSetting() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getLong(getKey(), defaultDate);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		try{
			setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					createDialog().show();
					return false;
				}
			});
		}catch(Exception e){
			LogUtil.e("ColorPickerPreference", "error", e);
		}
	}
	
	private CustomDatePickerDialog createDialog() {
		// create new dialog
		Calendar date = DateTimeUtil.getDateFromDifferenceSec(getSetting());
		int year =date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH);
		int day = date.get(Calendar.DAY_OF_MONTH);

        CustomDatePickerDialog dialog = new CustomDatePickerDialog( getContext(), new OnDateSetListener(), year, month, day);
        // Looks up the framework's internal "year" view by resource name and hides it. Any failure
        // is caught and logged, and the year stays visible.
        if(hideYearPicker){
            try{  
            	int res = Resources.getSystem().getIdentifier("year", "id", "android");
                DatePicker monthPick=dialog.getDatePicker();
                monthPick.findViewById(res).setVisibility(View.GONE);  
            }
            catch(Exception ex){
            	LogUtil.e("DatePickerDialogFragment", "failed to disable:",ex);
            }  
		}
        return dialog;
    }
	
	public class OnDateSetListener implements DatePickerDialog.OnDateSetListener {
		
		public void onDateSet(DatePicker view, int year, int month, int day) {
			
			SharedPreferences prefs = getSharedPreferences();
			long date = DateTimeUtil.getDateDifferenceSec(year, month, day);
			// The default is the new date itself, so the first save reports an offset of 0. For
			// example, stored 86400 and new 172800 report 86400.
			long oldOffset = prefs.getLong(getKey(), date);
			if(offsetDiffListener != null)
				offsetDiffListener.onDateSetOffset(view, date - oldOffset);
			
			//set
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(getKey(), date);
			//update summary
			setSummary(DateTimeUtil.getDateString(view.getContext(), month, day));
			
			// apply() writes asynchronously and is used from Gingerbread on; commit() is used on
			// older versions.
			if(ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.GINGERBREAD))
				editor.apply();
			else
				editor.commit();
		}
	}

}
