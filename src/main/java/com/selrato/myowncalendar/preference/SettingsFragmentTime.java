/*
 * Settings screen for a widget's time display. A shared-preference listener reacts to changes of
 * the 24-hour flag, the time offset, the analytics opt-in and the copy-from-widget key. It first
 * asks PreferenceControl whether the key needs a widget reconfigure, then adjusts whether a
 * preview goes with it. onStart wires the reset and clear buttons and an SNTP sync that stores the
 * measured offset, then starts the offset picker; onResume restarts the picker, onPause stops it
 * and onDestroyView clears it. The is24h field is read in onStart, refreshed by the listener and
 * pushed into both pickers.
 */
package com.selrato.myowncalendar.preference;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.Toast;

import com.selrato.alarm.Alarm;
import com.selrato.common.preference.BackgroundImageSettingPreference;
import com.selrato.common.preference.ButtonPreference;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.preference.SntpPreference;
import com.selrato.common.preference.TimePickerForOffsetPreference;
import com.selrato.common.preference.TimePickerForOffsetWithButtonPreference;
import com.selrato.common.preference.TimePickerWithSecondForOffsetPreference;
import com.selrato.common.util.DateTimeUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.MyOwnClockAppImpl;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingFragmentActivity;
import com.selrato.myowncalendar.alarm.CustomAlarmAlertFullScreen;
import com.selrato.myowncalendar.widget.WidgetViewControl;

import de.keyboardsurfer.android.widget.crouton.Style;

public class SettingsFragmentTime extends SettingsFragmentBase {

	/**
	 * Loaded from pref_key_time_24h in onStart and refreshed when that key changes, then handed to
	 * the offset and reset pickers.
	 */
	private boolean is24h=false;

	/**
	 * When false, a reconfigure never requests a preview; only forInitialWizardOption sets it to
	 * false.
	 */
	private boolean previewEnabled = true;
	
	public SettingsFragmentTime() {
		super();
		mXmlId = R.xml.pref_frag_time;
		TAG = "SettingsFragmentTime";
		// The listener ignores keys this screen doesn't hold, and with no widget id it only tracks
		// the change and logs.
		mPrefListener=new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				boolean needReconfigure = false;
				if(hasKeyInPreferences(key)){
					trackPreference(prefs, key);
					if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
						LogUtil.e(TAG, "set widgetId is Invalid!!");
					} else { // 通常時
						// Whether to reconfigure is decided from the key alone; the branches below
						// only change whether a preview goes with it.
						needReconfigure = PreferenceControl.needReconfigure(mWidgetId, key);
						boolean showPreview = false;
						WidgetViewControl wc = MyOwnCalendarProvider.getWidgetViewControl(mWidgetId);
						if(wc!=null){
							// A preview needs both the widget control asking for one for this key
							// and previewEnabled; with no widget control it stays false.
							showPreview=wc.shouldShowPreviewOnChange(key);
							if(showPreview && previewEnabled){
								showPreview = true;
							}else{
								showPreview = false;
							}
						}
						
						if ("pref_key_time_24h".equals(key)) {
							is24h = prefs.getBoolean(key, PreferenceControl.getDefaultTimeIs24h(mActivity));
							TimePickerWithSecondForOffsetPreference pref = (TimePickerWithSecondForOffsetPreference) SettingsFragmentTime.this
									.findPreference("time_offset_sec");
							if(pref!=null) pref.setIs24h(is24h);
							TimePickerForOffsetWithButtonPreference resetPref = (TimePickerForOffsetWithButtonPreference) SettingsFragmentTime.this
									.findPreference("reset_value");
							if(resetPref!=null) resetPref.setIs24h(is24h);
							// When pref_key_is_analog is set, a 24-hour change still reconfigures,
							// but without a preview.
							if(mSharedPreferences.getBoolean("pref_key_is_analog", false)){
								showPreview = false;
							}
						} else if ("time_offset_sec".equals(key)) {
// 時刻オフセット変更
							if (wc != null) {// 設定適用
								// The widget's calendar settings are reloaded so the new offset
								// applies before the update interval is restarted below.
								wc.restoreCalendarPreference();
							}
// アラームをリセットして開始
							MyOwnCalendarProvider.resetInterval(mActivity.getApplicationContext(), mWidgetClassName, mWidgetId);

						} else if ("optin_ga".equals(key)) {
							// Removing the key below fires this listener again for the same key;
							// the contains check makes that second call do nothing.
							if(prefs.contains(key)){
							boolean isAllowUsage = prefs.getBoolean(key, false);
							mActivity.optInGA(isAllowUsage);
							//設定ファイルから削除する
							prefs.edit().remove("optin_ga").commit();
							}else{
								new StringBuilder("key ").append(key).append(" removed");
							}
						} else if ("pref_key_shared_from_id".equals(key)) {
// コピー先設定
// コピーされる側のIDを取得
							SharedPreferences targetPref = mSharedPreferences;
							// A missing value reads as -1 in either store, so an absent source id
							// always ends in the dist_id <= 0 branch.
							int target_id = Integer.valueOf(targetPref.getString(key, "-1"));
							int dist_id = Integer.valueOf(prefs.getString(key, "-1"));
// 取得したIDと一時保存場所のIDが異なる
							if(target_id!=dist_id){
								// The new source id is moved into the fragment's own preferences
								// and dropped from the store that changed.
								targetPref.edit().putString(key, String.valueOf(dist_id)).commit();
								prefs.edit().remove(key).commit();
							}
							// Ids of 0 or less, including the -1 default, copy nothing and only
							// log a warning.
							if (dist_id <= 0) {
								LogUtil.w(TAG, "dist_id is 0 or negative : " + dist_id+" on widgetId:"+mWidgetId);
							} else {
								new StringBuilder("copy from id:").append(dist_id).append(" to id:")
										.append(mWidgetId);
								// With no placed widget, only the stored preferences and the
								// background image file are copied; with one, the widget control
								// does the copy itself.
								if (wc == null) {// ウェジェットが設置されていないのでsharedpreferneceのコピーのみ
// プレビューによるウェジェットの制御不可
									MultiPreferences.copySharedPreference(mActivity, dist_id,
											mWidgetId);
// バックグランド画像ファイルのコピー
									BackgroundImageSettingPreference.copyTempFile(
											mActivity, dist_id, mWidgetId);
								} else {
									wc.copySettingFrom(dist_id);
								}
// コピー元IDのキーを削除
								targetPref.edit().remove(key).commit();
							}
// 設定ファイルを切り替え
							getPreferenceManager().setSharedPreferencesName(
									MultiPreferences.getMappedSharedPreferenceName(mActivity, mWidgetId));
						}
						// Runs after every branch above, so the widget picks up the new value with
						// showPreview as adjusted there.
						if(needReconfigure){
							PreferenceControl.sendReconfigure(mActivity, mWidgetId, mWidgetClassName, showPreview);
						}
						// Any extra listener is called last, after the widget has been told to
						// reconfigure.
						if (mAdditionalListener != null) {
							mAdditionalListener.onSharedPreferenceChanged(prefs, key);
						}
					}
				}
			}
		};
	}

	/**
	 * Routes clicks on every entry of subcategory_list to the activity's subcategory listener.
	 * Nothing is attached when the category is absent or the host is not a
	 * SettingFragmentActivity.
	 */
	private void setSubcategoryClickListeners() {
		PreferenceCategory category = (PreferenceCategory) findPreference("subcategory_list");
		if(category!=null){
			if(mActivity instanceof SettingFragmentActivity){
				for(int i=0; i<category.getPreferenceCount(); ++i){
					category.getPreference(i).setOnPreferenceClickListener(((SettingFragmentActivity)mActivity).getSubcategoryClickListener());
				}
			}
		}
	}


	@Override
	public void onStart(){
		super.onStart();
		TAG = "SettingsFragmentTime";

		new StringBuilder("onStart: id=").append(mWidgetId); // id確認
		
		// In debug builds a test entry is added that opens the full-screen alarm, using the alarm
		// fetched with id 1 and bound to this widget. An empty entry follows it.
		if(MyDebugUtils.isDebug(mActivity)){
			Preference testAlarmPref = new Preference(mActivity);
			testAlarmPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

				@Override
				public final boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(mActivity, CustomAlarmAlertFullScreen.class);
					intent.putExtra("appWidgetId", mWidgetId);
					Alarm dummy = MyOwnClockAppImpl.getAlarmInstance().getAlarm(
							mActivity.getContentResolver(), 1);
					dummy.widget_id=mWidgetId;
					intent.putExtra("intent.extra.alarm", dummy);
					mActivity.startActivity(intent);

					return true;
				}
				
			});
			testAlarmPref.setTitle("(TEST)CustomAlarmAlertFullScreen");
			this.getPreferenceScreen().addPreference(testAlarmPref);
			
			this.getPreferenceScreen().addPreference(new Preference(mActivity));
		}

		// is24h must be read before the checkbox and pickers below are set up, since each of them
		// is given this value.
		is24h = mSharedPreferences.getBoolean("pref_key_time_24h", PreferenceControl.getDefaultTimeIs24h(mActivity));
		setSubcategoryClickListeners();

		updateTimeFormatCheckBox();
		Preference drawerNotice = findPreference("pref_key_open_drawer"); if (drawerNotice != null) {
			drawerNotice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public final boolean onPreferenceClick(Preference p) {
					if(mActivity instanceof SettingFragmentActivity){
						((SettingFragmentActivity) mActivity).openDrawer();
					}
					Toast.makeText(mActivity, R.string.notice_drawer, Toast.LENGTH_LONG).show();
					return false;
				}
			});
		}
		WidgetViewControl wc = MyOwnCalendarProvider.getWidgetViewControl(mWidgetId);

		// 時刻のリセット
		TimePickerForOffsetWithButtonPreference ResetSetting = (TimePickerForOffsetWithButtonPreference) this
				.findPreference("reset_value");
		// The reset picker needs the 24-hour flag before its button listener is attached.
		if(ResetSetting!=null) ResetSetting.setIs24h(is24h);
		if (ResetSetting != null) ResetSetting.setOnButtonClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) { // ボタンが押されたら
				new StringBuilder("reset button to id:").append(mWidgetId);
				if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
					LogUtil.e(TAG, "set widgetId is Invalid!!");
				} else { // 通常時
					// Reset restores PreferenceControl's reset values, restarts the update
					// interval and reconfigures the widget. It then redraws the offset summary.
					PreferenceControl.resetToPreference(mActivity, mWidgetId);
// アラームをリセットして開始
					MyOwnCalendarProvider
							.resetInterval(mActivity.getApplicationContext(), mWidgetClassName, mWidgetId);

// 通知処理
					PreferenceControl.sendReconfigure(mActivity, mWidgetId, mWidgetClassName);
// 数値表示のリセット
					TimePickerForOffsetPreference offsetPref = (TimePickerForOffsetPreference) SettingsFragmentTime.this
							.findPreference("time_offset_sec");
					// The summary is rebuilt from getSetting through getTimeFromSec, so it shows
					// the value just reset rather than the old text.
					offsetPref.setSummary(DateTimeUtil.getTimeString(mActivity, DateTimeUtil.getTimeFromSec(offsetPref.getSetting())));
				}
			}
		});

		// 時刻のクリア
		final ButtonPreference clear = (ButtonPreference) this.findPreference("clear_time");
		if (clear != null) {
			clear.setButtonText(getResources().getString(R.string.clear_button_text));
			clear.setOnButtonClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) { // ボタンが押されたら
					clearTime();
				}
			});
		}

		// 時刻調整
		final TimePickerWithSecondForOffsetPreference timeOffsetPref = (TimePickerWithSecondForOffsetPreference) this
				.findPreference("time_offset_sec");
		if (timeOffsetPref != null) {
			if (wc != null) {
				// With a widget control the picker also gets the calendar's locale; otherwise it
				// gets only the 24-hour flag.
				timeOffsetPref.setSettings(
						is24h,
						wc.calendar.getCurrentLocale());
			} else {
				timeOffsetPref.setIs24h(is24h);
			}
		}

		// 時刻の同期
		SntpPreference ntpHost = (SntpPreference) this.findPreference("ntp_host");
		if (ntpHost != null) {
			ntpHost.setOnSyncSntpListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference preference, final Object newValue) {
					// The sync delivers milliseconds, and integer division keeps whole seconds:
					// 7400 ms stores 7 and -7400 ms stores -7.
					final long offsetSec = ((Long) newValue).longValue() / 1000;
					SharedPreferences pref = mSharedPreferences;
					// With no stored offset the widget showed the device time, so previous is 0.
					long previous = pref.getLong(
							"time_offset_sec", 0);
					// The new offset is committed even when it barely differs from the old one;
					// only the return value depends on the size. For example, previous 3 and new 7
					// differ by 4, giving false, while a difference of 5 or more gives true.
					pref.edit().putLong("time_offset_sec", offsetSec).commit();
					// The picker receives the raw millisecond value, not the stored seconds. This
					// listener runs on the sync task's thread, so the picker is updated on the UI thread.
					if (timeOffsetPref != null) mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							timeOffsetPref.setPreference(((Long) newValue).longValue(), true);
						}
					});

					// 5秒以上のずれがある場合のみtrueを返す
					return Math.abs(previous - offsetSec) < 5 ? false : true;
				}
			});

			ntpHost.setOnObtainOffsetListener(new SntpPreference.OnObtainOffset() {

				@Override
				public void onObtainOffset(boolean hasOffset, Long offset) {
					// hasOffset false means no offset came back, which shows the failure alert.
					if (hasOffset) {
						// A null offset, or one under 1000 ms either way, counts as already in
						// sync: -800 ms shows the synced notice and 1500 ms shows the difference
						// notice.
						if (offset == null || Math.abs(offset.longValue()) < 1000) {
							new StringBuilder("diff msec:").append(offset);
							mActivity.showCrouton(Style.INFO, R.string.already_synced_sntp);
						} else {
							new StringBuilder("diff msec:").append(offset);
							mActivity.showCrouton(Style.INFO, R.string.toast_sntp_difference_sec);
						}
					} else {
						mActivity.showCrouton(Style.ALERT, R.string.failed_to_sync_ntp);
					}
				}
			});
		}
		
		
		// The picker starts only after every listener and setting above is in place.
		if (timeOffsetPref != null) {
			timeOffsetPref.start();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		new StringBuilder("onResume: id=").append(mWidgetId);
		TimePickerWithSecondForOffsetPreference timeOffsetPref = (TimePickerWithSecondForOffsetPreference) this
				.findPreference("time_offset_sec");
		
		if (timeOffsetPref != null) {
			// The tag is "layout_" plus the XML resource id in hexadecimal, and it is set on each
			// resume before start.
			timeOffsetPref.setViewTagForSecond(String.format("layout_%x", getXmlId()));
			timeOffsetPref.start();
		}
	}

	@Override
	public void onPause() {
		new StringBuilder("onPause: id=").append(mWidgetId);
		this.findPreference("time_offset_sec");
		// stop is a static call, so it acts on the picker class rather than on the instance looked
		// up above; it pairs with start in onResume.
		TimePickerWithSecondForOffsetPreference.stop();
		super.onPause();
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// The static clear runs once the view is gone, after stop has already run in onPause.
		TimePickerWithSecondForOffsetPreference.clear();
	}
	
/* 以下ユーティリティ */
	final void clearTime(){

		// Clearing writes a zero offset and redraws the picker summary. Unlike reset, it neither
		// reconfigures the widget nor restarts its interval.
		if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			LogUtil.e(TAG, "set widgetId is Invalid!!");
		} else { // 通常時
			SharedPreferences pref = mSharedPreferences;
			pref.edit().putLong("time_offset_sec", 0).commit();

			TimePickerForOffsetPreference timeOffsetPref = (TimePickerForOffsetPreference) this
					.findPreference("time_offset_sec");
			timeOffsetPref.initSummary();
		}
	}

	/**
	 * Keeps the 24-hour checkbox in step with is24h when the list is built or settings change.
	 */
	private void updateTimeFormatCheckBox() {
		CheckBoxPreference time24h = (CheckBoxPreference) findPreference("pref_key_time_24h");
		if (time24h != null)
			time24h.setChecked(is24h);
	}
	
	@Override
	public void onSettingChanged() {
		// Both lookups resolve to the same time_offset_sec entry: it is redrawn, the checkbox is
		// synced, and its summary is rebuilt from the stored value.
		final TimePickerWithSecondForOffsetPreference timeOffsetPref = (TimePickerWithSecondForOffsetPreference) this
				.findPreference("time_offset_sec");
		timeOffsetPref.invalidate();
		updateTimeFormatCheckBox();
		TimePickerForOffsetPreference offsetPref = (TimePickerForOffsetPreference) SettingsFragmentTime.this
				.findPreference("time_offset_sec");
		offsetPref.initSummary();
	}
	
	@Override
	public void forInitialWizardOption(){
		// For the first-run wizard, the offset, reset, clear, sync and drawer entries are removed,
		// each only if present, and previews are turned off for later changes.
		super.forInitialWizardOption();
		Preference pref = findPreference("time_offset_sec");
		if (pref != null) {
			this.getPreferenceScreen().removePreference(pref);
		}
		pref = findPreference("reset_value");
		if (pref != null) {
			this.getPreferenceScreen().removePreference(pref);
		}
		pref = findPreference("clear_time");
		if (pref != null) {
			this.getPreferenceScreen().removePreference(pref);
		}
		pref = findPreference("ntp_host");
		if (pref != null) {
			this.getPreferenceScreen().removePreference(pref);
		}
		pref = findPreference("pref_key_open_drawer");
		if (pref != null) {
			this.getPreferenceScreen().removePreference(pref);
		}
		previewEnabled = false;
	}


}
