/*
 * Settings screen for alarm options, inflated from pref_frag_alarm. The constructor installs a
 * shared-preference listener that tracks every changed key and forwards it to mAdditionalListener.
 * onResume fills the summaries for auto-silence, the volume button and snooze, and attaches this
 * fragment as change listener. onPreferenceChange keeps the first two summaries in step with the
 * user's choice.
 */
package com.selrato.myowncalendar.preference;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.selrato.alarm.widget.SnoozeLengthDialog;
import com.selrato.common.util.LogUtil;
import com.selrato.myowncalendar.R;

public class SettingsFragmentAlarm extends SettingsFragmentBase implements Preference.OnPreferenceChangeListener{
	
	public SettingsFragmentAlarm() {
		super();
		mXmlId = R.xml.pref_frag_alarm;
		TAG = "SettingsFragmentAlarm";
		// Unlike the analog screen, no key filter is applied: every changed key is tracked and
		// forwarded.
		mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
					String key) {
				trackPreference(sharedPreferences, key);
				// An invalid widget id is only logged; the change is still forwarded below.
				if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
					LogUtil.e(TAG, "set widgetId is Invalid!!");
				} else {
					String.format(
							"onSharedPreferenceChanged:wid: %d, key: %s, value: %s", mWidgetId,
							key, sharedPreferences.getAll() == null ? "null" : sharedPreferences
									.getAll().get(key));

				}

				if (mAdditionalListener != null) {
					mAdditionalListener.onSharedPreferenceChanged(sharedPreferences, key);
				}
			}
		};
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}

	@Override
	public void onStart() {
		super.onStart();
		PreferenceManager pf = this.getPreferenceManager();
		new StringBuilder("prefs name:").append(pf.getSharedPreferencesName());
	}

	@Override
	public void onResume() {
		super.onResume();
		ListPreference autoSilencePreference = (ListPreference)findPreference("auto_silence");
		updateAutoSilenceSummary(autoSilencePreference, autoSilencePreference.getValue());
		autoSilencePreference.setOnPreferenceChangeListener(this);

		ListPreference volumeButtonSettingPreference =
			(ListPreference)findPreference("volume_button_setting");
		// getEntry returns the display label of the stored value, so the summary shows the label
		// rather than the raw value.
		volumeButtonSettingPreference.setSummary(volumeButtonSettingPreference.getEntry());
		volumeButtonSettingPreference.setOnPreferenceChangeListener(this);

		SnoozeLengthDialog snoozeDurationPreference =
			(SnoozeLengthDialog)findPreference("snooze_duration");
		snoozeDurationPreference.setSummary();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if ("auto_silence".equals(preference.getKey())) {
			updateAutoSilenceSummary((ListPreference)preference, (String)newValue);
		} else if ("volume_button_setting".equals(preference.getKey())) {
			ListPreference listPreference = (ListPreference)preference;
			// The entries and values arrays are parallel. The index of the new value in values
			// selects its label in entries.
			int index = listPreference.findIndexOfValue((String)newValue);
			listPreference.setSummary(listPreference.getEntries()[index]);
		}

		// Returning true lets the preference store the new value.
		return true;
	}

	private void updateAutoSilenceSummary(ListPreference pref, String newValue) {
		// Values are numeric strings, and -1 means never. Any other value is formatted into the
		// summary; for example "10" fills auto_silence_summary with 10.
		int value = Integer.parseInt(newValue);
		if (value == -1) {
			pref.setSummary(R.string.auto_silence_never);
		} else {
			pref.setSummary(getString(R.string.auto_silence_summary, value));
		}
	}

}
