/*
 * Settings screen for showing the widget as an on-screen overlay. The constructor picks the
 * preference XML and installs a change listener that records each change and acts only for a valid
 * widget id. Toggling the overlay starts or stops it through the widget's view control. A gravity
 * change restarts a running overlay. These two keys skip the generic reconfigure, while other keys
 * reconfigure when PreferenceControl asks for it. onActivityResult ends the wait for the overlay
 * permission screen.
 */
package com.selrato.myowncalendar.preference;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selrato.common.util.LogUtil;
import com.selrato.common.util.PermissionUtil;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.widget.WidgetViewControl;

/**
 * settings fragment for Overlay Settings
 *
 */
public class SettingsFragmentOverlay extends SettingsFragmentBase {

	/**
	 * コンストラクタ
	 */
	public SettingsFragmentOverlay() {
		mXmlId	= R.xml.pref_frag_overlay;
		TAG		= "SettingsFragmentOverlay"; //$NON-NLS-1$
		mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				trackPreference(sharedPreferences, key);
				if(mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
					LogUtil.e(SettingsFragmentBase.TAG, "set widgetId is Invalid!!"); //$NON-NLS-1$
				} else {
					//--------------------------------------------
					boolean needReconfig = PreferenceControl.needReconfigure(mWidgetId, key);
					//--------------------------------------------
					WidgetViewControl wvc = MyOwnCalendarProvider.getWidgetViewControl(mWidgetId);
					if("pref_key_overlay".equals(key)) {
						if(sharedPreferences.getBoolean(key, false)) {
							// On: start
							if(wvc!=null) {
								// The permission request and the overlay start run on the UI
								// thread. OVERLAY_PERMISSION is the request code that onActivityResult checks.
								mActivity.runOnUiThread( new Runnable(){

									@Override
									public void run() {
										try {
											PermissionUtil.permitOverlay(mActivity, WidgetViewControl.OVERLAY_PERMISSION);
											wvc.startOverlay();
										} catch (Exception e) {
											LogUtil.e(SettingsFragmentBase.TAG, "setOverlay", e);
										}
									}
								});
								LogUtil.e(SettingsFragmentBase.TAG, "Failed to start DisplayOverlayService for "+mWidgetId); //$NON-NLS-1$
								needReconfig = false;
							} else {
								needReconfig = false;
							}
						} else {
							//--- Off:	停止
							if(wvc!=null) {
								if(!wvc.stopOverlay())
									LogUtil.e(SettingsFragmentBase.TAG, "Failed to stop DisplayOverlayService for "+mWidgetId); //$NON-NLS-1$
							}
							needReconfig = false;
						}
					} else 	if("pref_key_overlay_gravity".equals(key)) {
						// gravityが変更された すでに動作している場合は、ここでその場で変更させる
						boolean enabled = sharedPreferences.getBoolean("pref_key_overlay", false);
						if(wvc!=null) {
							if(enabled) {
								if(!wvc.restartOverlay()) {
									LogUtil.e(SettingsFragmentBase.TAG, "Failed to restart DisplayOverlayService for "+mWidgetId); //$NON-NLS-1$
								}
								needReconfig = false;
							} else	{
								wvc.stopOverlay();
								needReconfig = false;
							}
						} else {
							PreferenceControl.sendReconfigure(mActivity, mWidgetId, mWidgetClassName, false);
							needReconfig = false;
						}
					}
					// PreviewをWidgetViewControlさんに任せて聞いてみる
					boolean showPreview = (wvc!=null? wvc.shouldShowPreviewOnChange(key): false);
					// If reconfig:
					if(needReconfig) {
						PreferenceControl.sendReconfigure(mActivity, mWidgetId, mWidgetClassName, showPreview);
					}
				}
			}
		};
	}

	@Override
	public void onStart() {
		super.onStart();

		// Each start brings the overlay checkbox back in line with its saved value.
		restoreCheckBoxPreference("pref_key_overlay");
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The wait flag is cleared after the overlay permission request returns, or after any
		// result that is not OK.
		if(WidgetViewControl.OVERLAY_PERMISSION == requestCode ||
				resultCode != Activity.RESULT_OK) {
			setWaitResult(false);
		}
		if(resultCode!=Activity.RESULT_OK || mWidgetSize==null) {
			LogUtil.e(TAG, "onActivityResult: result is not OK:"+resultCode);
		}
	}
}
