/*
 * Wizard page for date display and the locale used for date formats. The two checkboxes write
 * pref_key_show_date and pref_key_show_weekday at once and refresh the host's preview; onStart
 * loads both, with a default of true. onResume builds the locale list from the widget's calendar
 * when a view control exists, or else from a new CustomCalendar. A tap stores the entry's first
 * value as pref_key_locale, and the stored locale is selected again.
 */
package com.selrato.myowncalendar.wizard;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selrato.common.util.LogUtil;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.date.CustomCalendar;

/**
 * Select date / weekday format setting fragment
 */
public class SelectDateLocaleFragment extends InitialWizardFragmentBase {

    /**
     * locale selection listview
     */
    private ListView localeListView;
    /**
     * checkbox for show weekday
     */
    CheckBox showWeekdayCheckBox;
    /**
     * checkbox for show date
     */
    CheckBox showDateCheckBox;

    /**
     * current position of selection
     */
    private int selectedPosition = Integer.MIN_VALUE;

    public SelectDateLocaleFragment() {
        mViewName = "date_locale";
        mLayoutId = R.layout.wizard_date_format;
    }

    @Override
    protected View buildUI(View baseView) {
        final View view = super.buildUI(baseView);
        localeListView = (ListView) view.findViewById(R.id.localeListView);
        showWeekdayCheckBox = (CheckBox) view.findViewById(R.id.showWeekdayCheckbox);
        showWeekdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is committed before updateSettingAndView, so the preview rebuild reads
                // the new setting.
                SelectDateLocaleFragment.this.mSharedPreferences.edit()
                        .putBoolean("pref_key_show_weekday", isChecked).commit();
                updateSettingAndView();
            }
        });

        showDateCheckBox = (CheckBox) view.findViewById(R.id.showDateCheckbox);
        showDateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SelectDateLocaleFragment.this.mSharedPreferences.edit()
                        .putBoolean("pref_key_show_date", isChecked).commit();
                updateSettingAndView();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // setChecked fires the listeners only when the state changes from the inflated one; they
        // then write the same value back and refresh the preview.
        showDateCheckBox.setChecked(mSharedPreferences.getBoolean("pref_key_show_date", true));
        showWeekdayCheckBox.setChecked(mSharedPreferences.getBoolean("pref_key_show_weekday", true));
    }

    @Override
    public void onResume() {
        super.onResume();

        CustomCalendar.LocaleListAdapter adapter;
        // Without a view control, a standalone CustomCalendar supplies the list of locale formats.
        if (wizardActivity.getWidgetViewControl() == null) {
            adapter = new CustomCalendar(getActivity()).getLocaleDateTimeListAdapter();
        } else {
            adapter = wizardActivity.getWidgetViewControl().calendar.getLocaleDateTimeListAdapter();
        }

        localeListView.setAdapter(adapter);
        localeListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // A new click listener is set on each resume, replacing the earlier one.
        localeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // check visually
                final LinearLayout layout = (LinearLayout) view;
                final CheckedTextView check = (CheckedTextView) layout.findViewById(R.id.text1);
                check.setChecked(true);
                // The selection is marked in both the adapter and the ListView, so the row stays
                // checked when it is recycled or redrawn.
                adapter.setSelectPosition(position);
                localeListView.setItemChecked(position, true);
                LogUtil.d("select(%d):%s", position, check.getText());
                // save to preference
                CustomCalendar.ListEntry entry = (CustomCalendar.ListEntry) localeListView.getItemAtPosition(position);
                // The entry's first value is what is stored as the locale preference.
                mSharedPreferences.edit()
                        .putString("pref_key_locale", entry.first)
                        .commit();
                selectedPosition = position;
                updateSettingAndView();
            }
        });
        localeListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        // An unset locale is the system one, stored as SYSTEM.
        selectedPosition = adapter.getPosition(new CustomCalendar.ListEntry(
                mSharedPreferences.getString("pref_key_locale", "SYSTEM"),
                ""));
        LogUtil.d("onResume:position:%d", selectedPosition);
        // A negative position means the stored locale was not found in the list, and no row is
        // checked.
        if (selectedPosition >= 0) {
            LogUtil.d("onResume:setPosition:%d", selectedPosition);
            adapter.setSelectPosition(selectedPosition);
            // Scrolls the stored locale into view and checks it.
            localeListView.setSelection(selectedPosition);
            localeListView.setItemChecked(selectedPosition, true);
            localeListView.invalidate();
        }
    }
}
