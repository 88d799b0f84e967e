/*
 * Stand-in for AOSP's datetimepicker radial clock face
 * (com.android.datetimepicker.time.RadialPickerLayout), which no registry serves: the platform's
 * own TimePicker does the picking.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.TimePicker;

/**
 * A platform TimePicker here, unlike the library's own clock-face FrameLayout.
 */
public class RadialPickerLayout extends TimePicker {

	public RadialPickerLayout(final Context context) {
		super(context);
	}
}
