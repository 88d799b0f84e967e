/*
 * Runs when the overwrite-confirmation dialog is cancelled, by the Back key or by a cancel() call
 * such as the Cancel button's, and refreshes the fragment's save and load preference states.
 */
package com.selrato.myowncalendar.preference;

import android.content.DialogInterface;

import com.selrato.common.util.LogUtil;

final class ConfirmOverwriteCancelListener implements
		DialogInterface.OnCancelListener {
	final SettingsFragmentGeneral settingsFragment;

	ConfirmOverwriteCancelListener(SettingsFragmentGeneral fragment) {
		this.settingsFragment = fragment;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		LogUtil.d(SettingsFragmentBase.TAG, "confirm back key pressed");
		settingsFragment.updateSettingStatus();
	}
}
