/*
 * Adapts the shared alarm-list screen to this settings activity. It adds a ringtone list dialog
 * whose adapter also lists audio files the user has added, an options menu and contextual action
 * bar for adding and deleting alarms, a custom time picker, and a toast that reports the next
 * alarm time. onStart builds the adapter and wires its three listeners to PreferenceControl's
 * stored ringtone list, so launchRingTonePicker relies on onStart having already run. The settings
 * menu item replaces this fragment with alarm settings for the same widget id.
 */
package com.selrato.myowncalendar.preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selrato.alarm.Alarm;
import com.selrato.alarm.AlarmUtils;
import com.selrato.alarm.app.AbstractAlarmClockFragment;
import com.selrato.alarm.app.AlarmAppImpl;
import com.selrato.common.data.MyBundleWrapper;
import com.selrato.common.data.RingtoneListAdapter;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.AudioUtils;
import com.selrato.common.util.DialogUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.common.view.FileListDialog;
import com.selrato.common.widget.ToastMaster;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingActivityBase;
import com.selrato.myowncalendar.SettingFragmentActivity;
import com.selrato.myowncalendar.widget.CustomAlarmTimePickerDialogFragment;

import java.io.File;
import java.util.Locale;

public class AlarmClockFragment extends AbstractAlarmClockFragment {

	/**
	 * Rebuilt on every onStart; read by launchRingTonePicker and by the file-select listener when
	 * checking for duplicates.
	 */
	private RingtoneListAdapter ringtoneAdapter;

	@Override
	public void onStart() {
		super.onStart();

		setHasOptionsMenu(true);

		// The second argument is null; the extra entries come from the preference-stored list of
		// added ringtones.
		this.ringtoneAdapter = new RingtoneListAdapter(this.mActivity,
				null, PreferenceControl.getAdditionalRingtoneList());
		this.ringtoneAdapter.setOnAdditionalItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				try {
					// The row view is cast to a LinearLayout holding text1; any other view type
					// throws ClassCastException, which the catch below only logs.
					LinearLayout layout = (LinearLayout) view;

					if (layout != null) {
						final CheckedTextView check = (CheckedTextView) layout.findViewById(R.id.text1);
						check.setChecked(true);
					}

					// The item at this position is a URI string. It is saved only when
					// AudioUtils.play reports success, so an unplayable file is checked in the
					// list but never stored. It is saved through the same Intent extra that the
					// system ringtone picker returns, so saveRingtoneUri treats both sources
					// alike.
					final Uri uri = Uri.parse((String) parent.getItemAtPosition(position));

					if (uri != null && AudioUtils.play(AlarmClockFragment.this.mActivity, uri)) {
						Intent uriResult = new Intent();
						uriResult.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);

						saveRingtoneUri(uriResult);
					}
				} catch (Exception e) {
					LogUtil.e("AlarmClockFragment", "RingtoneAdapter::onItemClick", e);
				}
			}
		});

		this.ringtoneAdapter.setOnSelectFileListener(new FileListDialog.OnFileListDialogListener() {
			@Override
			public boolean onClickFileList(final Dialog dialog, final File file) {
				boolean result = false;

				if (file != null) {
					// Files are matched by their file:// URI, as listed; one already listed is not
					// added again.
					// The method returns true for any non-null file, even one that was already
					// listed.
					final int pos = AlarmClockFragment.this.ringtoneAdapter.getPosition(Uri.fromFile(file).toString());

					if (pos < 0 ) {
						Uri uri = Uri.fromFile(file);
						if (uri != null) {
							PreferenceControl.addRingtoneToList(uri.toString());
						}
					}

					result = true;
				}

				return result;
			}
		});

		this.ringtoneAdapter.setOnRemoveButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The remove button carries the ringtone path as its view tag; a button with no
				// tag does nothing.
				String path = (String) v.getTag();

				if (path != null) {
					PreferenceControl.removeRingtoneFromList(path);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		((SettingActivityBase) this.mActivity).setWaitResult(false);
		// The activity's wait-result flag is reset before delegating, whatever the request code or
		// result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void launchRingTonePicker(final Alarm alarm) {
		if (this.mActivity != null) {
			// Remembered so that a later pick is saved to this alarm; its alert must be non-null,
			// or toString throws.
			this.mSelectedAlarm = alarm;
			this.ringtoneAdapter.setSelectedItem(this.mSelectedAlarm.alert.toString());
			DialogUtil.showListDialog(this.mActivity,
					this.mActivity.getString(R.string.default_ringtone_setting_title),
					this.ringtoneAdapter, this.ringtoneAdapter.getItemClickListener(),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Stops any preview started by clicking an item, however the dialog
							// closes.
							AudioUtils.stopForce();
						}
					});
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		try {
			// The undo bar is hidden for every menu item, including ids passed on to the
			// superclass.
			hideUndoBar(true, null);
			final int id = item.getItemId();
			switch (id) {
				case R.id.menu_item_add_alarm:
					asyncAddAlarm();
					return true;
				case R.id.menu_item_delete_alarm:
					if (this.mAdapter != null) {
						this.mAdapter.deleteSelectedAlarms();
					}
					return true;
				case R.id.menu_item_settings:
					Fragment f = new SettingsFragmentAlarm();
					// The settings fragment gets the widget id and the shared-preference file name
					// mapped to it, so it edits this widget's settings. The back stack entry lets
					// Back return to this list.
					Bundle args = MyBundleWrapper.getBundle("appWidgetId", Integer.valueOf(this.mWidgetId),
							"bundle_preference_name", MultiPreferences.getMappedSharedPreferenceName(this.mActivity, this.mWidgetId));
					f.setArguments(args);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(((SettingFragmentActivity) this.mActivity).getContentResId(), f, "setting_alarm");
					ft.addToBackStack(null);
					ft.commit();

					return true;
				default:
					break;
			}
		} catch (Exception e) {
			LogUtil.e("AlarmClockFragment", "onOptionsItemSelected: ", e);
		}
		// Reached for unhandled ids and after any exception in the cases above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.alarm_list_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_delete_alarm:
				// Confirm that the alarms will be removed.
				showConfirmationDialog();
				break;
		}

		// Returns false for every item, including delete.
		return false;
	}

	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		this.mActivity.getMenuInflater().inflate(R.menu.alarm_cab_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		// Returning false means the menu is not changed after it is created.
		return false;
	}

	@Override
	public void onDestroyActionMode(final ActionMode mode) {
		// Ending the mode clears the selection and drops the reference, so a new mode can start
		// cleanly.
		if (mAdapter != null) {
			mAdapter.clearSelectedAlarms();
		}
		this.mActionMode = null;
	}

	@Override
	public void showTimeEditDialog(final FragmentManager fragmentManager, final Alarm alarm) {

		final FragmentTransaction ft = fragmentManager.beginTransaction();
		// An earlier picker under the same tag is removed in the same transaction, so at most one
		// stays shown.
		final Fragment prev = fragmentManager.findFragmentByTag("time_dialog");

		if (prev != null) {
			ft.remove(prev);
		}

		CustomAlarmTimePickerDialogFragment.newInstance(alarm).show(ft, "time_dialog");
	}

	@Override
	protected void popToast(Alarm alarm) {
		if (getActivity() != null) {
			long alarmTimeInMillis = AlarmAppImpl.getAlarmInstance()
					.calculateAlarm(getActivity(), alarm.widget_id, alarm.hour, alarm.minutes, alarm.daysOfWeek)
					.getTimeInMillis();

			// The widget's time offset is subtracted from the computed next alarm time. For
			// example, with an offset of 3,600,000 ms, the toast reports a time one hour earlier
			// than calculateAlarm returned.
			alarmTimeInMillis -= PreferenceControl.getTimeOffset(getActivity(), alarm.widget_id);

			final String toastText = AlarmUtils.formatToast(getActivity(), alarmTimeInMillis);
			final Toast toast = Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG);
			// ToastMaster is given the toast before it is shown.
			ToastMaster.setToast(toast);
			toast.show();
		}
	}

	@Override
	protected Locale getLocale() {
		// Without an attached activity, this falls back to the device's default locale.
		return getActivity() != null ? PreferenceControl.getLocale(getActivity(), mWidgetId) : Locale.getDefault();
	}
}
