/*
 * Handles OK in the overwrite-confirmation dialog by saving the current widget's settings under
 * the given name with overwrite allowed. It then closes the confirmation and refreshes the
 * fragment's save and load states. It reports a failure or a reached save limit to the user. It
 * closes the earlier name-entry dialog unless the save failed.
 */
package com.selrato.myowncalendar.preference;

import android.content.DialogInterface;

import com.selrato.common.util.LogUtil;
import com.selrato.myowncalendar.R;

final class ConfirmOverwriteClickListener implements
		DialogInterface.OnClickListener {
	final SettingsFragmentGeneral settingsFragment;
	final String settingName;
	/**
	 * The name-entry dialog that led to this confirmation, kept so it can be cancelled after the
	 * overwrite.
	 */
	final DialogInterface dialog;

	ConfirmOverwriteClickListener(SettingsFragmentGeneral fragment,
			String name, DialogInterface dialog) {
		this.settingsFragment = fragment;
		this.settingName = name;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(DialogInterface overwriteDialog,
			int whichButton) {
		LogUtil.d(SettingsFragmentBase.TAG, String.format(
				"confirm dialog(%d):%s", whichButton, settingName));
		// The final argument true allows replacing an existing setting of the same name, unlike
		// the first attempt in the name dialog.
		final int res = PreferenceControl.saveSettingAs(
				settingsFragment.mActivity, settingsFragment.mWidgetId,
				settingName, true);
		overwriteDialog.cancel();
		settingsFragment.updateSettingStatus();
		// Results 0 and 1 are both shown as a failed save, and the name-entry dialog stays as it
		// is.
		if (res == 1 || res == 0) {
			settingsFragment.mActivity
					.showCrouton(
							de.keyboardsurfer.android.widget.crouton.Style.ALERT,
							R.string.fail_to_save_setting, settingName);
		} else {
			// Result 2 shows the save-limit message but still falls through to close the
			// name-entry dialog, as any other result does.
			if (res == 2) {
				settingsFragment.mActivity.showCrouton(
						de.keyboardsurfer.android.widget.crouton.Style.ALERT,
						R.string.limit_reach,
						PreferenceControl.SAVE_LIMIT);
			}
			dialog.cancel();
		}
	}
}
