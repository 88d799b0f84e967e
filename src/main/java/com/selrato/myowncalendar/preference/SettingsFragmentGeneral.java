/*
 * Drives the general settings screen of one widget. It saves the widget's settings under a
 * user-chosen name, copies settings from another saved or widget id, and loads settings from a
 * picked PNG file. It also toggles app-wide options that are not kept per widget. A
 * shared-preference listener reacts to edited keys and may send a reconfigure to the widget.
 * updateSettingStatus enables or disables the copy and save-as entries from the list of valid
 * setting ids. It runs on start and after each save dialog action. The save flow may chain a
 * second overwrite-confirmation dialog built from the same builder, handled by the
 * ConfirmOverwrite listener classes.
 */
package com.selrato.myowncalendar.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.Editable;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrato.common.ApiHelper;
import com.selrato.common.Utils;
import com.selrato.common.data.MyArrayList;
import com.selrato.common.preference.BackgroundImageSettingPreference;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.LogUtil;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingFragmentActivity;
import com.selrato.myowncalendar.widget.WidgetViewControl;

import java.io.InputStream;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class SettingsFragmentGeneral extends SettingsFragmentBase {

	/**
	 * Keys skipped when one widget's preference file is copied into another, so the copy keeps the
	 * target's own id, size, class and init state.
	 */
	public static final MyArrayList<String> NOT_COPY_KEYS = new MyArrayList<String>(
			new String[] { "widget_init_success",
					"pref_key_widget_size_w",
					"pref_key_widget_size_h",
					"widget_id",
					"pref_key_widget_class" });

	public SettingsFragmentGeneral() {
		super();
		mXmlId = R.xml.pref_frag_general;
		TAG = "SettingsFragmentGeneral";
		mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public final void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				trackPreference(sharedPreferences, key);
				if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
					LogUtil.e(TAG, "set widgetId is Invalid!!");
				} else {
					boolean needReConfig = PreferenceControl.needReconfigure(
							mWidgetId, key);
					WidgetViewControl wc = MyOwnCalendarProvider
							.getWidgetViewControl(mWidgetId);
					boolean showPreview = false;
					if (wc != null) {
						showPreview = wc.shouldShowPreviewOnChange(key);
					}
					if ("optin_ga".equals(key)
							|| "service_foreground"
									.equals(key)) {
						// The value is applied to app-wide state and then removed from the
						// widget's file. That removal fires this listener again with the key
						// absent, and the else branch absorbs it.
						if (sharedPreferences.contains(key)) {
							boolean checked = sharedPreferences.getBoolean(key,
									false);
							if ("optin_ga"
									.equals(key)) {
								mActivity.optInGA(checked);
							} else if ("service_foreground"
									.equals(key)) {
								// The update interval is reset so the new foreground setting takes
								// effect for this widget.
								PreferenceControl.setServiceForeground(checked);
								MyOwnCalendarProvider.resetInterval(mActivity,
										mWidgetClassName, mWidgetId);
							}
							sharedPreferences.edit().remove(key).commit();
						} else {
							// strange valid.
							// but ignore this key.
							LogUtil.d(TAG, "key " + key + " removed");

						}
					} else if ("pref_key_save_as".equals(key)) {
						// no process. ok only remember as saved_name.
					} else if ("pref_key_shared_from_id"
							.equals(key)) {
						// dist is copy id.
						// src is now widget def id
						final SharedPreferences srcPref = MultiPreferences
								.getOriginalSharedPreference(mActivity,
										mWidgetId);
						// srcPref is the widget's original file and sharedPreferences holds the id
						// just chosen. Both default to -1 when the key is missing.
						int srcId = Integer.valueOf(srcPref.getString(key, "-1"));
						int dstId = Integer.valueOf(sharedPreferences.getString(key, "-1"));

						// A newly chosen id is moved into the original file. For example, src -1
						// and dst 5 store "5" there and remove the key here.
						if (srcId != dstId) {
							srcPref.edit().putString(key, String.valueOf(dstId))
									.commit();
							sharedPreferences.edit().remove(key).commit();
						}
						// An id of 0 only logs a warning; no copy is made and the key stays in the
						// original file.
						if (dstId == 0) {
							LogUtil.w(TAG, "dist_id is 0 or negative : "
									+ dstId + " on widgetId:" + mWidgetId);
						} else {
							LogUtil.d(TAG, "copy from id:" + dstId
									+ " to id:" + mWidgetId);
							// Without a live view control, the preference file (minus
							// NOT_COPY_KEYS) and the background temp file are copied directly;
							// otherwise the control copies its own settings.
							if (wc == null) {
								MultiPreferences
										.copySharedPreference(mActivity, dstId,
												mWidgetId, NOT_COPY_KEYS);
								boolean res = BackgroundImageSettingPreference
										.copyTempFile(mActivity, dstId,
												mWidgetId);
								if (res) {
									LogUtil.d(TAG, "copy texture file success");
								} else {
									LogUtil.d(TAG, "not copy texture file");
								}
							} else {
								wc.copySettingFrom(dstId);
							}
							srcPref.edit().remove(key).commit();
						}
						// Rebinds the preference manager to the name the widget now maps to, which
						// may have changed after the copy.
						getPreferenceManager().setSharedPreferencesName(
								MultiPreferences.getMappedSharedPreferenceName(
										mActivity, mWidgetId));

						// reset alarm generator
						MyOwnCalendarProvider.resetInterval(mActivity,
								mWidgetClassName, mWidgetId);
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
	public void onSettingChanged() {
		// NOOP
	}

	/**
	 * Rebuilds the enabled state of the copy-from and save-as entries, then invalidates the view
	 * so the change shows at once.
	 */
	public void updateSettingStatus() {
		final Preference settingFrom = findPreference("pref_key_shared_from_id");
		ArrayList<String> settingNames = PreferenceControl
				.getValidSettingIdStrings(mActivity, mWidgetId);
		if (settingNames != null && settingNames.size() != 0) {
			settingFrom.setEnabled(true);
		} else {
			settingFrom.setEnabled(false);
		}

		final Preference save_as = findPreference("pref_key_save_as");
		int userSavedCount = 0;
		// Only names starting with "-" count toward the save limit. With limit L, L such names
		// disable save-as and show the limit text as its summary.
		for (String name : settingNames) {
			if (name.startsWith("-")) {
				userSavedCount++;
			}
		}

		LogUtil.d(TAG, "current ids:" + Utils.join(",", settingNames));
		if (userSavedCount < PreferenceControl.SAVE_LIMIT) {
			save_as.setEnabled(true);
			save_as.setSummary("");
		} else {
			save_as.setEnabled(false);
			save_as.setSummary(String.format(
					mActivity.getString(R.string.limit_reach),
					PreferenceControl.SAVE_LIMIT));
		}
		getView().invalidate();
	}

	@Override
	public void onStart() {
		super.onStart();

		LogUtil.d(TAG, "onStart: id=" + mWidgetId);
		final CheckBoxPreference optinGAPref = (CheckBoxPreference) findPreference("optin_ga");
		optinGAPref.setChecked(mActivity.optInGA());

		final CheckBoxPreference serviceForegroundPref = (CheckBoxPreference) findPreference("service_foreground");
		if (serviceForegroundPref != null) {
			// From Jelly Bean MR2 on, the foreground option is unchecked and taken off the screen;
			// earlier versions show the stored value.
			if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
				serviceForegroundPref.setChecked(false);
				getPreferenceScreen().removePreference(serviceForegroundPref);
			} else {
				serviceForegroundPref.setChecked(PreferenceControl
						.getServiceForeground());
			}
		}
		final Preference settingFrom = findPreference("pref_key_shared_from_id");
		settingFrom.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The selection dialog is only shown when hosted by SettingFragmentActivity; the
				// click is consumed either way.
				if (mActivity instanceof SettingFragmentActivity) {
					((SettingFragmentActivity) mActivity)
							.showSelectSettingDialog();
				}
				return true;
			}
		});

		// Load from file is optional in the screen's XML, so the listener is only set when the
		// entry exists.
		final Preference loadFromFile = findPreference(pref_button_load_from_file);
		if (loadFromFile != null) {
			loadFromFile
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public final boolean onPreferenceClick(
								Preference preference) {
							return startGetSettingImageActivity();
						}
					});
		}

		final Preference save_as = findPreference("pref_key_save_as");
		save_as.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showEditAlertDialog();
				return true;
			}
		});

		// Runs last so the entries' enabled states reflect the current saved ids.
		updateSettingStatus();
	}

	/**
	 * Shared by the name dialog and the overwrite confirmation: the OK handler reconfigures this
	 * same builder, so its title, view and buttons are replaced before the second show().
	 */
	AlertDialog.Builder dialogBuilder;

	public void showEditAlertDialog() {
		final EditText nameInput = new EditText(mActivity);
		// Pre-filled with the last name entered, capped at 128 characters.
		nameInput.setText(mSharedPreferences.getString(
				"pref_key_save_as", ""));
		nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				128) });
		// Before Honeycomb the builder is wrapped in the dialog theme.
		if (Build.VERSION_CODES.HONEYCOMB > android.os.Build.VERSION.SDK_INT) {
			Context dialogContext = new ContextThemeWrapper(mActivity,
					android.R.style.Theme_Dialog);
			dialogBuilder = new AlertDialog.Builder(dialogContext);
		} else {
			dialogBuilder = new AlertDialog.Builder(mActivity);
		}
		dialogBuilder.setTitle(R.string.pref_title_save_as);
		dialogBuilder.setView(nameInput);

		dialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LogUtil.d(TAG, String.format("ok dialog(%d):%s",
								whichButton, nameInput.getText()));
						Editable text = nameInput.getText();
						// An empty name shows an alert, closes the dialog and clears the
						// remembered name without saving.
						if (text == null || text.length() == 0) {
							mActivity.showCrouton(
									de.keyboardsurfer.android.widget.crouton.Style.ALERT,
									R.string.no_save_text);
							dialog.cancel();
							mSharedPreferences.edit()
									.putString("pref_key_save_as", "")
									.commit();
						} else {
							// The name is remembered before saving, so it is pre-filled next time
							// whatever the outcome.
							mSharedPreferences.edit()
									.putString("pref_key_save_as",
											text.toString()).commit();

							// This first attempt passes false, so an existing name is not
							// overwritten. A result of 1 opens the confirmation, 2 reports the
							// limit, and below -1 closes the dialog.
							int ret = PreferenceControl.saveSettingAs(
									mActivity, mWidgetId, text.toString(),
									false);
							if (ret == 1) {
								// need overwrite check.
								TextView message = new TextView(mActivity);
								message.setText(String
										.format(mActivity
												.getString(R.string.confirm_overwrite_text),
												text.toString()));
								// Before Honeycomb the message gets inverse medium text and white
								// colour to show on the dark dialog theme.
								if (Build.VERSION_CODES.HONEYCOMB > android.os.Build.VERSION.SDK_INT) {
									message.setTextAppearance(mActivity,
											android.R.attr.textAppearanceMediumInverse);
									message.setTextColor(Color.WHITE);
								}
								dialogBuilder
										.setTitle(R.string.pref_title_save_as);
								dialogBuilder.setView(message);

								// The name dialog is handed to the OK listener so it can close it
								// after a successful overwrite.
								dialogBuilder
										.setPositiveButton(
												android.R.string.ok,
												new ConfirmOverwriteClickListener(
														SettingsFragmentGeneral.this,
														text.toString(), dialog));

								dialogBuilder
										.setNegativeButton(
												android.R.string.cancel,
												new ConfirmOverwriteCancelClickListener(
														SettingsFragmentGeneral.this,
														text.toString()));

								dialogBuilder
										.setOnCancelListener(new ConfirmOverwriteCancelListener(
												SettingsFragmentGeneral.this));

								dialogBuilder.show();
							} else if (ret == 2) {
								// limit over
								mActivity
										.showCrouton(
												de.keyboardsurfer.android.widget.crouton.Style.ALERT,
												R.string.limit_reach,
												PreferenceControl.SAVE_LIMIT);
							} else if (ret < -1) {
								dialog.cancel();
							}
						}
						// Runs after every branch, so the save-limit state reflects any save that
						// just happened.
						updateSettingStatus();
					}
				});

		dialogBuilder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LogUtil.d(TAG, String.format("cancel dialog(%d):%s",
								whichButton, nameInput.getText()));
						dialog.cancel();
						updateSettingStatus();
					}
				});

		dialogBuilder.show();

	}

	/**
	 * Flags the activity as waiting for a result and opens a PNG picker. The chosen file comes
	 * back to onActivityResult with REQUEST_GET_SETTING, and true consumes the click.
	 */
	protected boolean startGetSettingImageActivity() {
		mActivity.setWaitResult(true);
		Intent intent = new Intent();
		intent.setType("image/png");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// only allow picture file to be picked.
		mActivity.startActivityForResult(intent, REQUEST_GET_SETTING);
		return true;

	}

	public static final int REQUEST_GET_SETTING = 1;
	public static final String pref_button_load_from_file = "load_from_file";
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		try {
			LogUtil.d(TAG, "onActivityResult:" + requestCode + ", data:" + resultData);

			super.onActivityResult(requestCode, resultCode, resultData);
			// The waiting flag set by startGetSettingImageActivity is cleared before the request
			// code is checked.
			mActivity.setWaitResult(false);
			
			WidgetViewControl wc = MyOwnCalendarProvider
					.getWidgetViewControl(mWidgetId);
			// Only REQUEST_GET_SETTING is handled; other request codes do nothing further.
			switch (requestCode) {
				case REQUEST_GET_SETTING:
					// The document selected by the user won't be returned in the intent.
					// Instead, a URI to that document will be contained in the return intent
					// provided to this method as a parameter.  Pull that uri using "resultData.getData()"
					if (resultCode == Activity.RESULT_OK) {
						Uri uri = resultData.getData();
						LogUtil.d(TAG, "got uri:" + uri);
						InputStream is = mActivity.getContentResolver().openInputStream(uri);

						if (is != null) {
							// The file descriptor is opened only to pass the file's byte size
							// along with the stream.
							ParcelFileDescriptor f = mActivity.getContentResolver().openFileDescriptor(uri, "r");
							if (wc.loadSettingFromInput(is, f.getStatSize())) {
								Toast.makeText(mActivity, "load setting successfully", Toast.LENGTH_LONG)
										.show();
								// A successful load asks the widget to reconfigure with its
								// preview shown.
								PreferenceControl.sendReconfigure(mActivity,	mWidgetId, mWidgetClassName, true);
							} else {
								Toast.makeText(mActivity, "failed load setting. Select invalid file.",
										Toast.LENGTH_LONG).show();
							}
							f.close();
							is.close();
						} else {
							LogUtil.w(TAG, "empty file to load?:" + uri);
						}
					} else {
						LogUtil.w(TAG, "request is canceled?:" + resultCode);
					}
			}
		} catch (Exception e) {
			// Any failure while reading or loading is reported through the activity and logged,
			// not rethrown.
			mActivity.sendException(TAG + "onActivityResult", e, true);
			LogUtil.e(TAG, "error in onActivityResult:", e);
		}
	}

	@Override
	public void onPause() {
		// enable reloading again
		PreferenceControl.setEnableReload(mWidgetId, true);

		if (mActivity instanceof SettingFragmentActivity) {
			((SettingFragmentActivity) mActivity)
					.dismissSelectSettingDialogIfShown();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
