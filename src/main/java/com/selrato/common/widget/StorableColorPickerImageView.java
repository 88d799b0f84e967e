/*
 * Ties a colour preview to one int in SharedPreferences. init reads the stored colour into the
 * preview. showColorPicker opens a dialog whose choice is written back, shown and reported. prefs
 * and pref_key are set only by init or by a caller through the public fields, so getSetting and
 * showColorPicker need those set first.
 */
package com.selrato.common.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.view.ColorPickerDialog;
import com.selrato.common.view.ConfigurableImageView;

/**
 * Colour preview (the bordered frame filled with the colour) that keeps its colour as an int in
 * prefs under pref_key and lets the user change it with a ColorPickerDialog.
 */
public class StorableColorPickerImageView extends ConfigurableImageView {

	/**
	 * Assign this before init to use another preferences file; init fills it only when it is null.
	 */
	public SharedPreferences prefs = null;
	public String pref_key;
	private int defaultColor;
	private ColorPickerDialog.OnColorChangedListener colorChangedListener;

	public StorableColorPickerImageView(final Context context) {
		super(context);
	}

	public StorableColorPickerImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public StorableColorPickerImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the stored colour, or defaultColor when none is stored. Without prefs set before, the
	 * common preferences are used.
	 */
	public void init(final String key, final int defaultColor) {
		pref_key = key;
		this.defaultColor = defaultColor;
		if (prefs == null) {
			prefs = MultiPreferences.getSharedPreference(getContext());
		}
		setPreviewColor(getSetting(defaultColor));
	}

	public void setOnColorChangedListener(final ColorPickerDialog.OnColorChangedListener listener) {
		colorChangedListener = listener;
	}

	public int getSetting(final int defaultColor) {
		// When the key is missing, the passed default is returned.
		return prefs.getInt(pref_key, defaultColor);
	}

	public void setPreviewColor(final int color) {
		setColor(color);
	}

	/**
	 * The chosen colour is stored and shown, then passed on to the listener.
	 */
	public void showColorPicker() {
		// The dialog opens on the stored colour, falling back to the default given to init.
		new ColorPickerDialog(getContext(), new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void colorChanged(final int color) {
				// commit writes before the preview and the listener update, so the listener
				// already finds the new value in prefs.
				prefs.edit().putInt(pref_key, color).commit();
				setPreviewColor(color);
				if (colorChangedListener != null) {
					colorChangedListener.colorChanged(color);
				}
			}
		}, getSetting(defaultColor)).show();
	}
}
