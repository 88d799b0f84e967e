/*
 * A preference holding a color int. Its XML default is parsed from a color string, and its initial
 * value is either restored from storage or the default is persisted. At bind time it finds the
 * first StorableColorPickerImageView among the row's direct children, hands it the shared
 * preferences, key and current color, and forwards color changes to callChangeListener. A row
 * click opens the picker. setTitle and setSummary are overridden to keep text in local fields,
 * which onBindView applies to the layout's own TextViews.
 */
package com.selrato.common.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrato.common.R;
import com.selrato.common.util.LogUtil;
import com.selrato.common.view.ColorPickerDialog;
import com.selrato.common.widget.StorableColorPickerImageView;

public class ColorPickerPreference extends Preference {
	
	int colorValue;
	StorableColorPickerImageView colorPicker;
	LinearLayout container;
	CharSequence titleText = "";
	CharSequence summaryText = "";

	public ColorPickerPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_colorpicker);
	}

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setLayoutResource(R.layout.preference_colorpicker);
	}
	public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.preference_colorpicker);

	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		String colorString = a.getString(index);
		// Color.parseColor accepts strings such as "#FF0000" (giving 0xFFFF0000) and throws
		// IllegalArgumentException for text it cannot parse.
		colorValue = Color.parseColor(colorString);
		return colorValue;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// The fallback is the value from onGetDefaultValue, or 0 if no default attribute was
			// given.
			colorValue = getPersistedInt(colorValue);
		} else {
			colorValue = (Integer) defaultValue;
			persistInt(colorValue);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		try{
			container  = (LinearLayout) view;
			
			// Local text from setTitle wins. Otherwise getTitle() is used, which the overridden
			// setters never update.
			if(titleText.length() > 0){
				TextView title = ((TextView)container.findViewById(R.id.common_preference_colorPickerTitle));
				title.setText(titleText);
			}else if(getTitle() != null && getTitle().length() > 0){
				TextView title = ((TextView)container.findViewById(R.id.common_preference_colorPickerTitle));
				title.setText(getTitle());
			}
			if(summaryText.length() > 0){
				TextView summary = ((TextView)container.findViewById(R.id.common_preference_colorPickerSummary));
				summary.setText(summaryText);
			}else if(getSummary() != null && getSummary().length() > 0){
				TextView summary = ((TextView)container.findViewById(R.id.common_preference_colorPickerSummary));
				summary.setText(getSummary());
			}

			// color picker init
			for(int i = 0;i < container.getChildCount(); i++){
				if(container.getChildAt(i) instanceof StorableColorPickerImageView){
					colorPicker = (StorableColorPickerImageView) container.getChildAt(i);
					colorPicker.prefs = getSharedPreferences();
					colorPicker.init(getKey(), colorValue);
					colorPicker.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener(){

						public void colorChanged(int color) {
							// The return value is ignored; storing the color under the key is left
							// to the picker, which was given the preferences and key in init.
							callChangeListener(color);
						}
					});
					
					break;
				}
			}
			
			if(colorPicker == null){
				LogUtil.e("ColorPickerPreference", "Failed to get color picker");
			}
			
			//event setting
			setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					if(colorPicker != null)
						colorPicker.showColorPicker();
					// Returning false does not mark the click as handled.
					return false;
				}
			});
		}catch(Exception e){
			LogUtil.e("ColorPickerPreference", "error", e);
		}
	}

	/**
	 * Prefers the picker's stored value, using colorValue as its fallback; before any bind there
	 * is no picker, so colorValue is returned.
	 */
	public int getSetting() {
		if(colorPicker != null)
			return colorPicker.getSetting(colorValue);
		else
			return colorValue;
	}

	public void setColor(int color) {
		// Does nothing until the row has been bound and a picker found.
		if(colorPicker != null)
			colorPicker.setPreviewColor(color);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleText = title;
	}
	@Override
	public void setTitle(int title) {
		// getText returns the given default "" when the resource cannot be found.
		titleText = getContext().getResources().getText(title, "");
	}
	@Override
	public void setSummary(CharSequence summary) {
		summaryText = summary;
	}
	@Override
	public void setSummary(int summary) {
		summaryText = getContext().getResources().getText(summary, "");
	}
}
