/*
 * Wizard page for choosing an analog or digital clock. A RadioGroup swaps one of two child
 * settings fragments into the ClockTypeOptions container. New child instances are created in each
 * onStart. onResume gives the children arguments, reads pref_key_is_analog and re-checks the
 * matching radio button, so the listener attaches the right child. After every change the listener
 * refreshes the host's preview through updateSettingAndView.
 */
package com.selrato.myowncalendar.wizard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.preference.SettingsFragmentAnalog;
import com.selrato.myowncalendar.preference.SettingsFragmentTime;

/**
 * Fragment for select clock type
 */
public class SelectClockTypeFragment extends InitialWizardFragmentBase {
    /**
     * radio group for clock type
     */
    RadioGroup clockTypeGroup;
    /**
     * digital clock setting fragment
     */
    SettingsFragmentTime timeFragment;
    /**
     * analog clock setting fragment
     */
    SettingsFragmentAnalog analogFragment;
    /**
     * current analog/digital flag
     */
    private boolean analog = false;

    /**
     * event listener
     */
    RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The listener replaces the displayed child, runs the transaction at once, and then
            // configures the child that is now attached.
            final FragmentManager childFM = getChildFragmentManager();
            final FragmentTransaction ft = childFM.beginTransaction();
            // clearCheck calls this listener with -1, which matches neither case: no child is
            // attached, but the preview refresh below still runs.
            switch (checkedId) {
                case R.id.radioDigitalClock:
                    analog = false;
                    // The digital choice is also recorded through the analog fragment, which is
                    // not displayed.
                    analogFragment.setAnalog(false);
                    ft.replace(R.id.ClockTypeOptions, timeFragment);
                    ft.commit();
                    // executePendingTransactions makes the replacement take effect now, so the
                    // child is attached before forInitialWizardOption and setAnalog are called on
                    // it.
                    childFM.executePendingTransactions();
                    timeFragment.forInitialWizardOption();
                    break;
                case R.id.radioAnalogClock:
                    analog = true;
                    ft.replace(R.id.ClockTypeOptions, analogFragment);
                    ft.commit();
                    childFM.executePendingTransactions();
                    analogFragment.setAnalog(true);
                    analogFragment.forInitialWizardOption();
                    break;
            }
            updateSettingAndView();
            // getView() is non-null here, because check() is only called from onResume while the
            // view exists.
            getView().findViewById(R.id.ClockTypeOptions).invalidate();
        }
    };

    public SelectClockTypeFragment() {
        mViewName = "clock_type";
        mLayoutId = R.layout.wizard_clock_type;
    }

    @Override
    protected View buildUI(View baseView) {
        final View view = super.buildUI(baseView);
        MyDebugUtils.checkNotNull(view);
        clockTypeGroup = (RadioGroup) view.findViewById(R.id.radioGroupClockTypeSelection);
        final CheckBox optInGACheckBox = (CheckBox) view.findViewById(R.id.optInGACheckBox);
        // The checkbox is optional in this layout and is wired only when present.
        if (optInGACheckBox != null) {
            optInGACheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    wizardActivity.optInGA(isChecked);
                }
            });
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fresh children are created on every start; the check made in onResume then attaches one
        // of them in place of the old child.
        timeFragment = new SettingsFragmentTime();
        analogFragment = new SettingsFragmentAnalog();
    }

    @Override
    public void onResume() {
        super.onResume();

        // One copy of this page's arguments is shared by both children.
        final Bundle args = new Bundle(getArguments());
        LogUtil.d("setupChildFragments: args:%s", args);
        timeFragment.setArguments(args);
        analogFragment.setArguments(args);

        // Digital is the default when the flag was never stored.
        analog = mSharedPreferences.getBoolean("pref_key_is_analog", false);
        LogUtil.d("setupChildFragments:%s", analog ? "for analog" : "for digital");

        // The listener is set before check() so the initial check attaches the matching child.
        // RadioGroup.check does not call the listener when that button is already checked, so the
        // check is cleared first and the new children of this start are attached too.
        clockTypeGroup.setOnCheckedChangeListener(checkedChangeListener);
        clockTypeGroup.clearCheck();
        clockTypeGroup.check(analog ? R.id.radioAnalogClock : R.id.radioDigitalClock);
    }

}
