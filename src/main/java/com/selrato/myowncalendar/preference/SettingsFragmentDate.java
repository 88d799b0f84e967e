/*
 * Drives the date settings screen of one widget. A shared-preference listener turns an edited era
 * year into a stored year offset, resets the widget's alarm when the date offset changes, and
 * rebuilds the locale choices when the weekday option changes. It then asks the widget to
 * reconfigure when the key requires it. onStart fills summaries and locale lists, using the live
 * widget view control when one exists. A clear button resets all date and era values for the
 * widget.
 */
package com.selrato.myowncalendar.preference;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;

import com.selrato.common.preference.ButtonPreference;
import com.selrato.common.preference.DatePickerPreference;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.LogUtil;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.date.CustomCalendar;
import com.selrato.myowncalendar.widget.WidgetViewControl;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class SettingsFragmentDate extends SettingsFragmentBase {

	public SettingsFragmentDate() {
		super();
		mXmlId = R.xml.pref_frag_date;
		TAG = "SettingsFragmentDate";
		// set common preference change listener each screen
		mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public final void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				trackPreference(sharedPreferences, key);

				// Nothing is written or sent for an unbound widget; the change is only tracked.
				if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
					LogUtil.e(TAG, "set widgetId is Invalid!!");
				} else {
					// Whether a reconfigure is needed is decided from the key alone, before the
					// key-specific writes below.
					boolean needReConfig = PreferenceControl.needReconfigure(
							mWidgetId, key);
					WidgetViewControl wc = MyOwnCalendarProvider
							.getWidgetViewControl(mWidgetId);

					// The typed year is stored as an offset from the current year. For example,
					// typing Y+3 in year Y stores current_year_offset 3.
					if ("era_current_year_text".equals(key)) {
						try {
							int currentYear = Calendar.getInstance().get(
									Calendar.YEAR);
							String v = sharedPreferences.getString(key,
									String.valueOf(currentYear));
							// An empty entry is treated as year 0, so the stored offset becomes
							// minus the current year.
							if (v.length() == 0)
								v = "0";
							int defYear = Integer.valueOf(v);
							sharedPreferences.edit()
									.putInt("current_year_offset",
											defYear - currentYear).commit();
							// Any parse or lookup failure in this block is swallowed, leaving the
							// old offset and summary in place.
							findPreference(key)
									.setSummary(String.valueOf(defYear));
						} catch (Exception e) {
							// ignore....
						}
					} else if ("current_date_offset_sec".equals(key)) {
						// reset alarm generator
						MyOwnCalendarProvider.resetAlarm(mActivity, mWidgetId);

					} else if ("pref_key_show_weekday".equals(key)) {
						// Entries are only refreshed when a live view control exists; without one
						// the list keeps its previous labels.
						final ListPreference localePref = (ListPreference) findPreference("pref_key_locale");
						if (wc != null) {
							wc.calendar.setShowWeekday(
									sharedPreferences.getBoolean(key, true));
							// when it changed,we must refresh locale data.
							final String[] datetimelist = wc.calendar
									.getLocaleDateTimeStringList();
							localePref.setEntries(datetimelist);
						}
					}

					// The preview flag only affects the reconfigure request and stays false when
					// the widget has no view control.
					boolean showPreview = false;
					if (wc != null) {
						showPreview = wc.shouldShowPreviewOnChange(key);
					}

					if (needReConfig) {
						PreferenceControl.sendReconfigure(mActivity, mWidgetId,
								mWidgetClassName, showPreview);
					}

				}

			}
		};
	}

	@Override
	public void onStart() {
		super.onStart();

		// The clear button rewrites the date keys for this widget through resetDateSettings.
		final SharedPreferences sharedPreferences = mSharedPreferences;
		LogUtil.d(TAG, "onStart: id=" + mWidgetId);

		final ButtonPreference buttonClear = (ButtonPreference) findPreference("clear_date");
		buttonClear.setButtonText(getResources().getString(
				R.string.clear_button_text));
		buttonClear.setOnButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetDateSettings();
			}
		});

		restoreCheckBoxPreference("pref_key_show_date");
		restoreCheckBoxPreference("pref_key_show_weekday");

		bindPreferenceSummaryToValue(findPreference("era_name_text"));

		// The summary shows the absolute year, the saved offset added to the current year, while
		// the default value holds the offset itself.
		final EditTextPreference year = (EditTextPreference) findPreference("era_current_year_text");
		int yearOffset = sharedPreferences.getInt("current_year_offset", 0);
		year.setDefaultValue(yearOffset);
		year.setSummary(Integer.toString(yearOffset
				+ Calendar.getInstance().get(Calendar.YEAR)));

		final ListPreference localePref = (ListPreference) findPreference("pref_key_locale");
		final WidgetViewControl wc = MyOwnCalendarProvider
				.getWidgetViewControl(mWidgetId);

		LogUtil.d(TAG, "single widget Id:" + mWidgetId);
		// With a live control, entries are formatted date and time samples; otherwise a
		// reconfigure is requested and plain language names are shown. Entry values are the same
		// locale list in both cases.
		if (wc != null) {
			final String[] datetimelist = wc.calendar
					.getLocaleDateTimeStringList();
			localePref.setEntries(datetimelist);
			localePref.setEntryValues(CustomCalendar.getLocaleList());
		} else {
			LogUtil.w(TAG, "Can't get WidgetViewControl: id=" + mWidgetId);
			PreferenceControl.sendReconfigure(mActivity, mWidgetId,
					mWidgetClassName);

			final String[] datetimelist = CustomCalendar
					.getLocaleLangList();
			localePref.setEntries(datetimelist);
			localePref.setEntryValues(CustomCalendar.getLocaleList());
		}

	}

	// clears the date offset and era settings of this widget
	final void resetDateSettings() {
		if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			LogUtil.e(TAG, "set widgetId is Invalid!!");
		} else {
			// Writes go straight to this widget's own preference file, and commit() applies them
			// synchronously before the summaries below are refreshed.
			SharedPreferences.Editor edit = MultiPreferences.getSharedPreference(mActivity,
					mWidgetId).edit();
			String defDate = Integer.toString(Calendar.getInstance().get(
					Calendar.YEAR));
			// The year text is set to the current year to match the zero offset written beside it.
			edit.putLong("current_date_offset_sec", 0L)
					.putInt("current_year_offset",
							0).putString("era_current_year_text", defDate)
					.putString("era_name_text", "")
					.commit();
			// Summaries are updated by hand so the visible screen matches the cleared values at
			// once.
			EditTextPreference eraNamePref = (EditTextPreference) findPreference("era_name_text");
			eraNamePref.setSummary("");
			DatePickerPreference datePref = (DatePickerPreference) findPreference("current_date_offset_sec");
			datePref.initSummary();
		}
	}

}
