/*
 * Wizard page that shows the appearance settings screen as a nested child fragment. The base
 * onCreateView calls buildUI, which creates the child and gives it a copy of this page's
 * arguments. onActivityCreated then puts the child into the prefFragment container, or adopts the
 * one the child manager restored. Activity results and permission results that reach this page are
 * forwarded to that child.
 */
package com.selrato.myowncalendar.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.preference.SettingsFragmentAppearance;

import org.apache.commons.lang3.StringUtils;

public class ColorAndBackgroundSettingFragment extends InitialWizardFragmentBase {

    /**
     * The child settings fragment. It is null until buildUI runs, which is why the result
     * forwarders check for null.
     */
    SettingsFragmentAppearance appearanceFragment;

    public ColorAndBackgroundSettingFragment() {
        mViewName = "color_and_background_setting";
        mLayoutId = R.layout.wizard_color_and_bg;
    }

    @Override
    protected View buildUI(View baseView) {
        final View view = super.buildUI(baseView);
        MyDebugUtils.checkNotNull(view);

        // The arguments are cloned, so the child gets its own Bundle and does not share this
        // page's. The page must have arguments, because getArguments() is dereferenced here.
        final Bundle args = (Bundle) getArguments().clone();
        appearanceFragment = new SettingsFragmentAppearance();
        appearanceFragment.setArguments(args);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child is attached here, after buildUI has created it during onCreateView. After a
        // recreation the child manager has restored the earlier child, which stays.
        FragmentManager childFM = getChildFragmentManager();
        if (childFM.findFragmentById(R.id.prefFragment) != null) {
            appearanceFragment = (SettingsFragmentAppearance) childFM.findFragmentById(R.id.prefFragment);
            return;
        }
        FragmentTransaction ft = childFM.beginTransaction();
        ft.add(R.id.prefFragment, appearanceFragment);
        ft.commit();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the child's container each time the page comes back to the foreground.
        getView().findViewById(R.id.prefFragment).invalidate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.appearanceFragment != null) {
            appearanceFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantedResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantedResults);

        LogUtil.d(this.getClass().getSimpleName(),
                "res:%s  granted%s  requestCode:%s", StringUtils.join(permissions, ','), StringUtils.join(grantedResults, ','), requestCode);
        // Any exception thrown by the child's permission handling is logged and swallowed here, so
        // it does not propagate out of this callback.
        try {
            if (appearanceFragment != null) {
                LogUtil.d(this.getClass().getSimpleName(), "call onActivityResult of fragment:%s", appearanceFragment);
                appearanceFragment.onRequestPermissionsResult(requestCode, permissions, grantedResults);
            }
        } catch (Exception e) {
            LogUtil.e("SelectClockTypeFragment", "onRequestPermissionsResult:", e);
        }
    }

}
