/*
 * A dialog preference that picks one of nine gravity combinations from a three-by-three radio
 * layout and persists the result as an int. The dialog view maps the stored gravity to the
 * matching radio id. When the dialog closes with a positive result, the checked id is mapped back
 * and persisted; otherwise nothing is stored.
 */
package com.selrato.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.selrato.common.R;
import com.selrato.common.util.LogUtil;
import com.selrato.common.view.TableRadioGroup;

public class GravityDialogPreference extends DialogPreference {
	int gravity;
	TableRadioGroup radioGroup; 

	public GravityDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GravityDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// TOP | LEFT is used when the attribute has no integer value.
		gravity = a.getInt(index, Gravity.TOP | Gravity.LEFT);
		return gravity;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			gravity = getPersistedInt(gravity);
		} else {
			gravity = (Integer) defaultValue;
			persistInt(gravity);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
	}

	public int getSetting() {
		SharedPreferences prefs = getSharedPreferences();
		// The in-memory gravity is the fallback when nothing is stored under the key.
		return prefs.getInt(getKey(), gravity);
	}
	
	@Override
	protected View onCreateDialogView() {
		
		// The layout must be set before super.onCreateDialogView inflates it, and its root must be
		// a TableRadioGroup.
		setDialogLayoutResource(R.layout.gravity_radio);
		
		radioGroup = (TableRadioGroup)super.onCreateDialogView();
		int gravity = getSetting();
		int checkedId = 0;
		// Values must match exactly. For example, TOP | LEFT is 0x30 | 0x03 = 0x33, so a gravity
		// with any extra bits matches no button and checkedId stays 0.
		if(gravity == (Gravity.TOP | Gravity.LEFT))
			checkedId = R.id.radio_tl;
		else if(gravity == (Gravity.TOP | Gravity.CENTER_HORIZONTAL))
			checkedId = R.id.radio_tc;
		else if(gravity == (Gravity.TOP | Gravity.RIGHT))
			checkedId = R.id.radio_tr;
		else if(gravity == (Gravity.CENTER_VERTICAL | Gravity.LEFT))
			checkedId = R.id.radio_cl;
		else if(gravity == (Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL))
			checkedId = R.id.radio_cc;
		else if(gravity == (Gravity.CENTER_VERTICAL | Gravity.RIGHT))
			checkedId = R.id.radio_cr;
		else if(gravity == (Gravity.BOTTOM | Gravity.LEFT))
			checkedId = R.id.radio_bl;
		else if(gravity == (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL))
			checkedId = R.id.radio_bc;
		else if(gravity == (Gravity.BOTTOM | Gravity.RIGHT))
			checkedId = R.id.radio_br;
		else
			LogUtil.e("GravityDialogPreference", "Unknown gravity:" + gravity);

		radioGroup.check(checkedId);
		return radioGroup;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult){
			int id = radioGroup.getCheckedRadioButtonId();
			if(id == R.id.radio_tl)
				gravity = Gravity.TOP | Gravity.LEFT;
			else if(id == R.id.radio_tc)
				gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			else if(id == R.id.radio_tr)
				gravity = Gravity.TOP | Gravity.RIGHT;
			else if(id == R.id.radio_cl)
				gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			else if(id == R.id.radio_cc)
				gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
			else if(id == R.id.radio_cr)
				gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			else if(id == R.id.radio_bl)
				gravity = Gravity.BOTTOM | Gravity.LEFT;
			else if(id == R.id.radio_bc)
				gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			else if(id == R.id.radio_br)
				gravity = Gravity.BOTTOM | Gravity.RIGHT;
			else {
				LogUtil.e("GravityDialogPreference", "Unknown position:" + id);
				// An unrecognised id stores 0.
				gravity = 0;
			}
			persistInt(gravity);
		}
		
		// The superclass is called after persisting.
		super.onDialogClosed(positiveResult);
	}
}
