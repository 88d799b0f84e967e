/*
 * Stores an integer from 0 to 100 that is set with a seek bar in the preference's widget area. The
 * value is persisted only when the user lets go of the bar and the change listener accepts it. A
 * rejected value is replaced by the last accepted one.
 */
package com.selrato.common.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.selrato.common.R;
import com.selrato.common.util.LogUtil;

public class SeekBarPreference extends Preference implements
		SeekBar.OnSeekBarChangeListener {

	private int progress;
	/**
	 * Last accepted value, used when the change listener rejects a new one.
	 */
	private int savedProgress;
	
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference_seekbar);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInteger(index, 80);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		try {
			if (restoreValue) {
				// The field's current value, 0 on a new instance, is the fallback when nothing is
				// stored.
				progress = getPersistedInt(progress);
			} else {
				progress = (Integer) defaultValue;
				persistInt(progress);
			}
			savedProgress = progress;
		} catch (Exception e) {
			LogUtil.e("SeekBarPreference", "onSetInitialValue", e);
			// On failure, such as a stored value of another type or a null default, the key is
			// removed.
			getSharedPreferences().edit().remove(getKey()).commit();
		}
	}
	
	@Override
	protected void onBindView(View view) {
		View seekBarView = view.findViewById(R.id.pref_seekbar);
		if (seekBarView != null) {
			SeekBar seekBar = (SeekBar) seekBarView;
			seekBar.setProgress(progress);
			seekBar.setMax(100);
			seekBar.setOnSeekBarChangeListener(this);
		}
		super.onBindView(view);
	}

	// UIだけ処理
	public void onProgressChanged(SeekBar seekBar, int newVal, boolean fromUser) {
	};

	public void onStartTrackingTouch(SeekBar seekBar) {
	};

	// バータッチリリースの処理を行う
	public void onStopTrackingTouch(SeekBar seekBar) {
		// 読み込ませた値をそのまま保存・値反映
		int newVal = seekBar.getProgress();
		
		if (!callChangeListener(newVal)){
			// Example: saved 40, bar released at 70 and the listener returns false, so 40 is
			// persisted again.
			newVal = savedProgress;
		}

		progress = newVal;
		persistInt(progress);
		savedProgress = newVal;
	};

}
