/*
 * A CheckBox that mirrors one boolean in SharedPreferences under pref_key. From layout XML it
 * reads pref_key, default_value and auto_restore with no namespace, and loads its state during
 * construction when auto_restore is true and the key is non-empty. init or an assigned prefs must
 * come before getSetting or the inner listener.
 */
package com.selrato.common.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.selrato.common.preference.MultiPreferences;

public class StorableCheckbox extends CheckBox {

	public SharedPreferences prefs = null;
	public String pref_key;
	public boolean default_value;

	public StorableCheckbox(Context context) {
		super(context);
	}

	public StorableCheckbox(Context context, AttributeSet attr) {
		super(context, attr);
		if (attr != null) {
			pref_key = attr.getAttributeValue(null, "pref_key");
			default_value = attr.getAttributeBooleanValue(null, "default_value", false);

			if (attr.getAttributeBooleanValue(null, "auto_restore", false) && (pref_key != null)
					&& (pref_key.length() > 0)) {
				init(default_value);
			}
		}
	}

	public StorableCheckbox(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is not passed on; attributes are read as in the two-argument constructor.
		this(context, attrs);
	}

	public class OnCheckedChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Saves only once registered by the caller; commit writes synchronously before
			// returning.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(pref_key, isChecked);
			editor.commit();
		}
	}

	public boolean init(boolean default_value) {
		if (prefs == null)
			prefs = MultiPreferences.getSharedPreference(getContext());

		boolean setting = getSetting(default_value);
		setChecked(setting);

		return setting;
	}

	public boolean init() {
		return this.init(false);
	}

	public boolean getSetting(boolean default_value) {
		return prefs.getBoolean(pref_key, default_value);
	}
}
