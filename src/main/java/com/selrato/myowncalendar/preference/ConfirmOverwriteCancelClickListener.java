/*
 * Handles the Cancel button of the overwrite-confirmation dialog. It logs the button and setting
 * name, then cancels the dialog; cancelling rather than dismissing also runs the dialog's cancel
 * listener.
 */
package com.selrato.myowncalendar.preference;

import android.content.DialogInterface;

import com.selrato.common.util.LogUtil;

final class ConfirmOverwriteCancelClickListener implements
		DialogInterface.OnClickListener {
	final SettingsFragmentGeneral settingsFragment;
	final String settingName;

	ConfirmOverwriteCancelClickListener(SettingsFragmentGeneral fragment,
			String name) {
		this.settingsFragment = fragment;
		this.settingName = name;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		LogUtil.d(SettingsFragmentBase.TAG, String.format(
				"cancel confirm(%d):%s", whichButton, settingName));
		dialog.cancel();
	}
}
