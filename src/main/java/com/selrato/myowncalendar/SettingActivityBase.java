/*
 * Base for the settings activities. onCreate sets up logging, preferences, analytics and ads, and
 * the ads wrapper then follows start, resume, pause and destroy. Child screens are fragments
 * placed into the container mContentResId by transitToChildFragment and popped by onBackPressed.
 * The fragment registered through setFragment receives forwarded activity and permission results.
 * Analytics is a lazily created MyGoogleAnalytics whose opt-in follows PreferenceControl. On each
 * pause, stored preferences overlaid with values from setSettingValueForTraker are sent as custom
 * dimensions, unless a result is awaited.
 */
package com.selrato.myowncalendar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Pair;

import com.selrato.alarm.Alarm;
import com.selrato.common.app.HasFragment;
import com.selrato.common.app.HasGATracker;
import com.selrato.common.net.MyGoogleAnalytics;
import com.selrato.common.preference.PreferenceListFragment;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.common.widget.AdsWrapper;
import com.selrato.myowncalendar.preference.HasWaitResult;
import com.selrato.myowncalendar.preference.PreferenceControl;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class SettingActivityBase extends
AppCompatActivity implements Alarm.HasWidgetId,
HasFragment, HasGATracker,
PreferenceListFragment.OnPreferenceAttachedListener, AdsWrapper.hasAdKeys,
HasWaitResult {

    static {
        // Runs once when the class loads, before any subclass instance inflates layouts, so
        // AppCompat can load vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static interface OnBackKeyPressedListener {
        /**
         * Return true to consume the back press; false lets onBackPressed pop the back stack or
         * finish.
         */
        boolean onBackKeyPressed();
    };

    public static final String EXTRA_PREVIEW_MODE = "android.service.wallpaper.PREVIEW_MODE";
    protected static final String SUBMENU_FRAGMENT_NAME = "submenu_fragment";

    /**
     * Read with getAll in onPause when analytics is opted in and no result is awaited; it must be
     * non-null then, as the debug assertion checks.
     */
    protected SharedPreferences mWidgetPreferences;
    protected OnBackKeyPressedListener mOnBackListener;
    /**
     * Kept if already set when onCreate runs, otherwise filled from getIntent; its extras become
     * child fragment arguments.
     */
    protected Intent mBootIntent;
    /**
     * Target of forwarded results; set through setFragment and may be null, in which case nothing
     * is forwarded.
     */
    protected Fragment mFragment;
    /**
     * Static, so one value is shared by every instance of every subclass; it is the container that
     * transitToChildFragment replaces, returned by both getContentResId and getRootResId.
     */
    protected static int mContentResId;

    public void registerOnBackKeyPressedListener(
            OnBackKeyPressedListener listener) {
        mOnBackListener = listener;
    }

    public void unregisterOnBackKeyPressedListener() {
        mOnBackListener = null;
    }

    public android.support.v4.app.Fragment getLastFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Requires a non-empty back stack, since an empty one makes the index -1; entries added by
        // transitToChildFragment carry a null name.
        String fragName = fm.getBackStackEntryAt(
                fm.getBackStackEntryCount() - 1).getName();
        return fm.findFragmentByTag(fragName);
    }

    @Override
    public void setFragment(android.support.v4.app.Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public android.support.v4.app.Fragment getFragment() {
        return mFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            new StringBuilder("onActivityResult:").append(requestCode)
            .append(", res:").append(resultCode).append(", intent:")
            .append(intent);
            // 各fragmentのステータスに応じてコールバック
            if (mFragment != null) {
                new StringBuilder("call onActivityResult of fragment:")
                .append(mFragment);
                // Called after super, so both the activity and the registered fragment see the
                // result; an exception from the fragment is logged instead of propagating.
                mFragment.onActivityResult(requestCode, resultCode, intent);
            }
        } catch (Exception e) {
            LogUtil.e("SettingActivityBase", "onActivityResult:", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Object[] logArgs = {StringUtils.join(permissions, ','),
                StringUtils.join(grantResults, ','), requestCode};
        try {
            // 各fragmentのステータスに応じてコールバック
            if (mFragment != null) {
                new StringBuilder("call onActivityResult of fragment:")
                        .append(mFragment);
                // Permission results are forwarded the same way.
                mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } catch (Exception e) {
            LogUtil.e("SettingActivityBase", "onRequestPermissionsResult:", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            LogUtil.e("SettingActivityBase", "onCreate:", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The log helper and PreferenceControl are initialised before optInGA reads the stored
            // opt-in flag.
            LogUtil util = new LogUtil(getApplicationContext());
            PreferenceControl.initCommon(getApplicationContext());
            util.setGATracker(this);
            // 起動パラメータ
            if (mBootIntent == null) {
                mBootIntent = getIntent();
            }
            // Creates the analytics object that transitToChildFragment, sendEvent and the other
            // tracker methods then use without a null check.
            this.optInGA();
            if (mBootIntent != null) {
                new StringBuilder("got data:")
                .append(mBootIntent.getExtras());
            } else {
                LogUtil.e("SettingActivityBase", "boot intent is null");
            }
            // onStart, onResume, onPause and onDestroy all use this wrapper.
            this.adsWrapper = new AdsWrapper(this);

        } catch (Exception e) {
            LogUtil.e("SettingActivityBase", "onCreate:", e);
        }
    }

    private AdsWrapper adsWrapper;

    @Override
    protected void onStart() {
        super.onStart();
        this.adsWrapper.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.adsWrapper.resume();
    }

    /** No tracking id is known: a placeholder like the ad keys. */
    private static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";
    private MyGoogleAnalytics analytics;

    @Override
    public void onPause() {
        // optInGA also refreshes the tracker's opt-in from the stored flag on each pause.
        if (this.optInGA() && !this.waitingResult) {
            MyDebugUtils.assertTrue(this.mWidgetPreferences != null);
            Map<String, ?> currentSettings = this.mWidgetPreferences.getAll();
            Map<String, String> convertedSettings = new HashMap<>();
            for (String key: currentSettings.keySet()) {
                // Keys that have explicit tracker values are skipped here and added from
                // settingValues below, so those win: preferences {a=1, b=true} with settingValues
                // {b=on} send a=1 and b=on.
                if (this.settingValues.containsKey(key)) {
                    continue;
                }
                convertedSettings.put(key, currentSettings.get(key).toString());
            }
            // Each setting goes as custom dimension 1, with its key as the screen name.
            convertedSettings.putAll(this.settingValues);
            for (Map.Entry<String, String> setting : convertedSettings.entrySet()) {
                this.analytics.setCustomDimension(setting.getKey(), 1, setting.getValue());
            }
            this.analytics.dispatch();
        }
        this.adsWrapper.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        adsWrapper.destroy();
        // Removes queued Crouton messages so none outlive the activity.
        Crouton.cancelAllCroutons();
        super.onDestroy();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Drops tracker values recorded before the activity was stopped, so the next pause sends
        // stored preferences plus only values set since returning.
        this.settingValues.clear();
    }

    public int getContentResId() {
        return mContentResId;
    }

    public void setDisplayHomeAsUpEnabled(boolean v) {
    }

    @Override
    public void onBackPressed() {
        // The listener gets first refusal; default handling runs only when none is registered or
        // it returns false.
        if (mOnBackListener == null || !mOnBackListener.onBackKeyPressed()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() <= 0) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    /** 待機状態 */
    private boolean waitingResult = false;
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // 結果待ちの間は終了しない
        if (!this.waitingResult) {
            this.finish();
        }
    }

    public void transitToChildFragment(String path, Fragment frag) {
        transitToChildFragment(path, frag, true);
    }

    /**
     * 子フラグメント(downstairs)への遷移
     */
    public void transitToChildFragment(String path, Fragment frag, boolean isBootExtraNeeded) {
        // Each transition is reported as a screen view under "settings/" plus path; analytics must
        // already exist, which onCreate ensures.
        this.analytics.sendView("settings/" + path);
        if (isBootExtraNeeded) {// 起動パラメータをそのまま引き継ぎ
            // Needs mBootIntent non-null whenever the flag is true.
            frag.setArguments(mBootIntent.getExtras());
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Replaces whatever is in the shared container and records the step on the back stack, so
        // back returns to the previous screen through onBackPressed.
        ft.replace(mContentResId, frag);
        ft.addToBackStack(null);
        ft.commit();
    }

    public int getRootResId() {
        return mContentResId;
    }

    /**
     * restartActivity uses this to build the intent for the fresh instance.
     */
    protected abstract Intent createBootIntent();

    @Override
    public void sendViewToTracker(String screenName) {
        this.analytics.sendView(screenName);
    }

    @Override
    public void sendEvent(String category, String action, String label,
            Long value) {
        this.analytics.sendEvent(category, action, label, value);
    }

    @Override
    public void setCustomDimensionForTraker(String key, int index, String value) {
        this.analytics.setCustomDimension(key, index, value);
    }

    /**
     * Values here override same-named preference keys when onPause reports, and are cleared in
     * onRestart.
     */
    private Map<String, String> settingValues = new HashMap<>();

    public void setSettingValueForTraker(String key, String value) {
        this.settingValues.put(key, value);
    }

    @Override
    public boolean optInGA() {
        // Reads the stored flag on every call, creates the tracker on first use and otherwise only
        // updates its opt-in, then returns the flag.
        boolean flag = PreferenceControl.getOptInGA();
        if (this.analytics != null) {
            this.analytics.setOptIn(flag);
        } else {
            this.analytics = new MyGoogleAnalytics(this, GA_TRACKING_ID, flag);
        }
        return flag;
    }

    @Override
    public void optInGA(boolean flag) {
        // Persists the choice first, so later optInGA() calls, including the one in onPause, read
        // the same value.
        PreferenceControl.setOptInGA(flag);
        if (this.analytics != null) {
            this.analytics.setOptIn(flag);
        } else {
            this.analytics = new MyGoogleAnalytics(this, GA_TRACKING_ID, flag);
        }
    }

    public void showCrouton(final Style style, final int messageId) {
        this.showCrouton(style, 0, messageId, null);
    }

    public void showCrouton(final Style style, int duration, final int messageId) {
        this.showCrouton(style, duration, messageId, null);
    }

    /**
     * Java prefers the non-varargs overloads, so showCrouton(style, a, b) with two ints always
     * means duration and messageId. A single integer format argument therefore needs an explicit
     * array or the four-argument form.
     */
    public void showCrouton(final Style style, final int messageId, Object... array) {
        this.showCrouton(style, 0, messageId, array);
    }
    public void showCrouton(final Style style, final int duration, final int messageId, final Object... array) {
        try {
            // Reports each crouton as a help event named after the message's resource entry; if
            // that lookup fails, for example for an unknown id, it is logged and the message is
            // still shown.
            this.sendEvent("help", "show-crouton", getResources().getResourceEntryName(messageId), 1L);
        } catch (Exception e) {
            LogUtil.e("SettingActivityBase", "showCrouton", e);
        }
        // Posted to the UI thread so callers on other threads can use it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (array != null) {
                    // A duration of 0 selects the Crouton call without a duration; a null array
                    // shows the resource text as is, otherwise it is formatted with the arguments.
                    if (duration == 0) {
                        Crouton.makeText(SettingActivityBase.this, SettingActivityBase.this.getString(messageId, array), style).show();
                    } else {
                        Crouton.makeText(SettingActivityBase.this, SettingActivityBase.this.getString(messageId, array), style, duration).show();
                    }
                } else {
                    if (duration == 0) {
                        Crouton.makeText(SettingActivityBase.this, messageId, style).show();
                    } else {
                        Crouton.makeText(SettingActivityBase.this, messageId, style, duration).show();
                    }
                }
            }
        });
    }

    /**
     * 結果をアクティビティに返すのではなく、内部でアクティビティを再作成する
     */
    public void restartActivity() {
        this.finish();
        try {
            // Blocks the calling thread for 100 ms between finishing and relaunching; an
            // interruption only cuts the wait short.
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            // スルー
        }
        this.startActivity(this.createBootIntent());
    }

    @Override
    public void sendException(String message, Exception e, boolean isLocalError) {
        // Unlike sendEvent and sendViewToTracker, this tolerates the tracker not existing yet.
        if (this.analytics != null) {
            this.analytics.sendException(message, e, isLocalError);
        }
    }

    @Override
    public Pair<String, Integer> getNendProperty() {
        return new Pair<>("YOUR_NEND_API_KEY", 0);
    }

    @Override
    public String getAdmobSpotId() {
        return "YOUR_ADMOB_SPOT_ID";
    }

    @Override
    public boolean isWaitingResult() {
        return this.waitingResult;
    }

    @Override
    public void setWaitResult(boolean flag) {
        // While true, onUserLeaveHint does not finish the activity and onPause sends no analytics.
        this.waitingResult = flag;
    }

    @Override
    public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
        new StringBuilder("onPreferenceAttached:id hex = ").append(
                Integer.toHexString(xmlId));
    }

}
