/*
 * A preference row with a button in its widget area. The button's text and click listener are held
 * in fields by the setters and only applied in onBindView, so they take effect on the next bind.
 */
package com.selrato.common.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selrato.common.R;
import com.selrato.common.util.LogUtil;

public class ButtonPreference extends Preference {
	String buttonText = null;
	static final String nullKey = null;
	View.OnClickListener buttonClickListener;
	Button button;
	LinearLayout container;
	
	public ButtonPreference(Context context) {
		super(context);
		setWidgetLayoutResource(R.layout.preference_with_button);
	}

	public ButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference_with_button);
	}
	public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWidgetLayoutResource(R.layout.preference_with_button);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View v =  super.onCreateView(parent);

		// Casting assumes the inflated root is a LinearLayout.
		container = (LinearLayout) v;

		return v;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		// Any failure during binding, including a button that cannot be found, is caught and
		// logged, so the row still appears.
		try{
			container  = (LinearLayout) view;
			
			// swallow clicks on the row itself
			view.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
				}
			});
			
			button = (Button)view.findViewById(R.id.preferenceButton);
			if(button == null){
				LogUtil.e("TimePickerWithButtonPreference", "Failed to get button");
			}
			
			//ui init
			if(buttonText != null && buttonText.length() > 0)
				button.setText(buttonText);
			// Passing a null listener here clears any listener the button had.
			button.setOnClickListener(buttonClickListener);
		}catch(Exception e){
			LogUtil.e("ColorPickerPreference", e.getMessage());
		}
	}

	public void setOnButtonClickListener(View.OnClickListener l) {
		buttonClickListener = l;
	}

	public void setButtonText(String text) {
		buttonText = text;
	}
	
}
