/*
 * Final wizard page, holding the analytics opt-in checkbox. onStart sets the box from the stored
 * choice; when no choice is stored, the box is checked only when the default locale equals
 * Locale.JAPAN. onPause passes the box's state to the host's optInGA, so the choice is applied
 * whenever the page is left.
 */
package com.selrato.myowncalendar.wizard;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.preference.PreferenceControl;

import java.util.Locale;

/**
 * Last Introduction wizard page
 */
public class LastIntroductionFragment extends InitialWizardFragmentBase {

    /**
     * opt in
     */
    CheckBox optInGaCheckBox;

    public LastIntroductionFragment() {
        mViewName = "date_locale";
        mLayoutId = R.layout.wizard_last_introduction;
    }

    @Override
    protected View buildUI(View baseView) {
        final View view = super.buildUI(baseView);
        // The layout must contain optInGACheckBox, since later steps use it without a null check.
        optInGaCheckBox = (CheckBox) view.findViewById(R.id.optInGACheckBox);
        optInGaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new StringBuilder("check changed optin:").append(optInGaCheckBox.isChecked());
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        new StringBuilder("Locale is ").append(Locale.JAPAN.equals(Locale.getDefault()) ? "Japan" : "not Japan");

        final boolean isCheckOptInGa;
        if (PreferenceControl.hasOptInGA()) {
            isCheckOptInGa = PreferenceControl.getOptInGA();
        } else {
            // Locale.equals compares language, country and variant, so a default of ja_JP gives
            // true, while en_US, or plain ja with no country, gives false.
            isCheckOptInGa = Locale.JAPAN.equals(Locale.getDefault());
        }
        optInGaCheckBox.setChecked(isCheckOptInGa);
    }

    @Override
    public void onPause() {
        super.onPause();

        new StringBuilder("optin:").append(optInGaCheckBox.isChecked());
        // Runs on every pause, so the latest state of the box is handed on even when the box was
        // never touched.
        wizardActivity.optInGA(optInGaCheckBox.isChecked());
    }

}
