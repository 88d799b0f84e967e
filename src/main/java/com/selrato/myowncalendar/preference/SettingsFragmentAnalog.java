/*
 * Settings screen for one widget's analog clock options, inflated from pref_frag_analog. Its
 * listener ignores keys not on this screen and pushes five checkbox keys to the widget's
 * WidgetViewControl. It then asks PreferenceControl whether the key needs a reconfigure and, if
 * so, sends one, with a preview only when previewOnChange holds and the view asks for it.
 * forInitialWizardOption trims the screen for a setup wizard and routes changes to a parent
 * fragment. setAnalog writes the analog flag directly and updates the live view.
 */
package com.selrato.myowncalendar.preference;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.support.v4.app.Fragment;

import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.LogUtil;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingFragmentActivity;
import com.selrato.myowncalendar.widget.WidgetViewControl;

public class SettingsFragmentAnalog extends SettingsFragmentBase {
	private boolean previewOnChange = true;
	CheckBoxPreference checkBoxPreference;
	SharedPreferences.OnSharedPreferenceChangeListener additionalPrefListener;

	public SettingsFragmentAnalog() {
		super();
		mXmlId = R.xml.pref_frag_analog;
		TAG = "SettingsFragmentAnalog";
		mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
					String key) {
				// Changes to keys outside this screen are neither tracked, applied nor forwarded.
				if (!hasKeyInPreferences(key)) {
					return;
				}
				trackPreference(sharedPreferences, key);

				if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
					LogUtil.e(TAG, "set widgetId is Invalid!!");
				} else {
					// Decided from the key alone, before the view is touched. When views is null,
					// a reconfigure is still sent, but with the preview off.
					final boolean isReconfigure = PreferenceControl.needReconfigure(mWidgetId, key);
					WidgetViewControl views = MyOwnCalendarProvider.getWidgetViewControl(mWidgetId);
					if ("pref_key_is_analog".equals(key)) {
						boolean isAnalog = sharedPreferences.getBoolean(key, false);

						if (views != null) {
							views.setAnalog(isAnalog);
						}
					} else if ("pref_key_new_analog".equals(key)) {
						boolean important_hand_style = sharedPreferences.getBoolean(key, false);
						if (views != null) {
							views.setAnalogStyle(important_hand_style);
						}
					} else if ("pref_key_hide_analog_dial".equals(key)) {
						// The preference stores "hide", while the view takes "show", so the value
						// is inverted.
						boolean show_analog_dial = !sharedPreferences.getBoolean(key, false);
						if (views != null) {
							views.setShowAnalogDial(show_analog_dial);

						}
					} else if ("pref_key_hour_emphasis".equals(key)) {
						boolean value = sharedPreferences.getBoolean(key, false);
						if (views != null) {
							views.setAnalogEffectHour(value);
						}
					} else if ("pref_key_show_hour".equals(key)) {
						boolean showHour = sharedPreferences.getBoolean(key, false);
						if (views != null) {
							// Dial type 1 when hour numbers are shown, otherwise 0.
							views.setAnalogDialType(showHour ? 1 : 0);
						}
					}
					boolean do_preview = (null != views &&
							previewOnChange &&
							views.shouldShowPreviewOnChange(key));
					if (isReconfigure) {
						PreferenceControl.sendReconfigure(mActivity, mWidgetId, mWidgetClassName,
								do_preview);
					}
				}
				// Set only by forInitialWizardOption. It is called even when the widget id is
				// invalid.
				if (additionalPrefListener != null) {
					additionalPrefListener.onSharedPreferenceChanged(sharedPreferences, key);
				}
			}
		};
	}

	@Override
	public void onStart() {
		super.onStart();
		TAG = "SettingsFragmentAnalog";
		new StringBuilder("onStart: id=").append(mWidgetId);
		// These are the same five keys the listener applies to the view.
		restoreCheckBoxPreference("pref_key_is_analog");
		restoreCheckBoxPreference("pref_key_new_analog");
		restoreCheckBoxPreference("pref_key_hide_analog_dial");
		restoreCheckBoxPreference("pref_key_hour_emphasis");
		restoreCheckBoxPreference("pref_key_show_hour");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Reload is re-enabled and any open select-setting dialog is dismissed before the base
		// pause runs.
		PreferenceControl.setEnableReload(mWidgetId, true);
		if (mActivity instanceof SettingFragmentActivity) {
			((SettingFragmentActivity)mActivity).dismissSelectSettingDialogIfShown();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void forInitialWizardOption() {
		super.forInitialWizardOption();
		checkBoxPreference = (CheckBoxPreference)findPreference("pref_key_new_analog");
		if (checkBoxPreference != null) {
			// The dependency is cleared before pref_key_is_analog is removed below, so this
			// checkbox does not depend on whatever preference was its parent once that preference
			// is off the screen.
			checkBoxPreference.setDependency(null);
		}

		checkBoxPreference = (CheckBoxPreference)findPreference("pref_key_is_analog");
		if (checkBoxPreference != null) {
			getPreferenceScreen().removePreference(checkBoxPreference);
		}

		// No preview is shown during the wizard.
		previewOnChange = false;
		Fragment parent = getParentFragment();
		// The parent fragment receives forwarded changes only if it implements the listener
		// interface.
		if (parent != null && parent instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
			additionalPrefListener = (SharedPreferences.OnSharedPreferenceChangeListener)parent;
		}
	}

	/**
	 * Analog表示をセットする。 pref_key_is_analog = is_analog と同期させる。
	 */
	public void setAnalog(boolean is_analog) {
		if (mActivity != null) {
			// The preferences for this widget id are loaded on first use.
			if (mSharedPreferences == null) {
				mSharedPreferences = MultiPreferences.getSharedPreference(mActivity, mWidgetId);
			}
			SharedPreferences.Editor edit = mSharedPreferences.edit();
			// commit writes synchronously, so the flag is stored before the view is updated.
			edit.putBoolean("pref_key_is_analog", is_analog).commit();
			WidgetViewControl views = MyOwnCalendarProvider.getWidgetViewControl(mWidgetId);
			if (views != null) {
				views.setAnalog(is_analog);
			} else {
				LogUtil.e(TAG, "cant get WidgetViewControl: wid" + mWidgetId);
			}
		}
	}
}
