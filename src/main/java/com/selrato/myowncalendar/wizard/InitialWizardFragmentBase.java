/*
 * Shared base for the wizard pages. setArguments records the widget id and class and marks the
 * arguments with for_wizard. onCreateView inflates mLayoutId and passes it through buildUI;
 * subclasses override buildUI, call super first, and so get mSharedPreferences for that widget.
 * onActivityCreated then caches the host as InitialWizardActivity, which onStart uses for tracking
 * and which the preference-change handler uses to refresh the preview. Because buildUI runs before
 * onActivityCreated, wizardActivity is still null inside buildUI.
 */
package com.selrato.myowncalendar.wizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.myowncalendar.preference.PreferenceControl;

/**
 * Base class for wizard pages. Subclasses set mViewName and mLayoutId in their constructors.
 */
public class InitialWizardFragmentBase extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected String mViewName = "";
    protected AQuery mAquery;
    protected int mWidgetId;
    protected String mWidgetClass;
    protected SharedPreferences mSharedPreferences;
    protected int mLayoutId;
    InitialWizardActivity wizardActivity;

    @Override
    public void setArguments(Bundle args) {
        // Writes into the caller's Bundle before storing it, so args must not be null.
        args.putBoolean("for_wizard", true);
        super.setArguments(args);
        // getInt returns 0 when the key is absent.
        mWidgetId = args.getInt(InitialWizardActivity.KEY_WIDGET_ID);
        mWidgetClass = args.getString(InitialWizardActivity.KEY_WIDGET_CLASS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, and the layout root must be a ViewGroup or the cast throws.
        final ViewGroup rawView = (ViewGroup) inflater.inflate(mLayoutId, null, false);
        MyDebugUtils.checkNotNull(rawView);
        // Whatever buildUI returns becomes the fragment's view, wrapped in AQuery.
        mAquery = new AQuery(buildUI(rawView));
        return mAquery.getView();
    }

    protected View buildUI(View baseView) {
        final FragmentActivity activity = getActivity();
        MyDebugUtils.checkNotNull(baseView);
        mSharedPreferences = MultiPreferences.getSharedPreference(activity, mWidgetId);
        return baseView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws unless the host is an InitialWizardActivity.
        wizardActivity = (InitialWizardActivity) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the page as "wizard/" plus mViewName, for example "wizard/clock_type".
        wizardActivity.sendViewToTracker("wizard/" + mViewName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void updateSettingAndView() {
        wizardActivity.updateSettingAndView();
    }

    public int getWidgetId() {
        return mWidgetId;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        // Only keys that PreferenceControl says need a reconfigure for this widget trigger a
        // preview refresh.
        if (PreferenceControl.needReconfigure(mWidgetId, key)) {
            wizardActivity.updateSettingAndView();
        }
    }

}
