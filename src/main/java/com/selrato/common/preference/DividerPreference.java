/*
 * A plain preference row whose widget area shows the divider layout, set in every constructor so
 * it appears however the row is created.
 */
package com.selrato.common.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.selrato.common.R;

public class DividerPreference extends Preference  {
	public DividerPreference(Context context) {
		super(context);
		setWidgetLayoutResource(R.layout.preference_divider);
	}
	
	public DividerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference_divider);
	}
	public DividerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWidgetLayoutResource(R.layout.preference_divider);
	}
}
