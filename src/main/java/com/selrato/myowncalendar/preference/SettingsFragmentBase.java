/*
 * Base for the per-widget settings fragments. Arguments are read on setArguments, giving the
 * widget id, provider class name, force-boot flag and wizard flag. onActivityCreated, and again
 * onStart, points the PreferenceManager at the preferences file mapped to that widget. A
 * subclass's mPrefListener is registered from onResume to onPause, and wizard options are applied
 * on each resume. A right swipe on the list goes back, and static helpers provide a temp
 * directory, temp file names, checkbox restoring and summary binding.
 */
package com.selrato.myowncalendar.preference;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selrato.common.ApiHelper;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.preference.PreferenceListFragment;
import com.selrato.common.util.LogUtil;
import com.selrato.myowncalendar.SettingActivityBase;

import java.io.File;

public abstract class SettingsFragmentBase extends PreferenceListFragment {
    /**
     * Defaults to 0, the value of INVALID_APPWIDGET_ID, until arguments are read.
     */
    protected int			mWidgetId;
    protected String		mWidgetClassName;
    protected boolean	 	mOnInit = false;
    protected SettingActivityBase mActivity;	// 親アクティビティ
    /**
     * Stays null until a subclass copies the widget size from its view control.
     */
    protected Point			   	mWidgetSize;

    /**
     * Set only by forInitialWizardOption, from a parent fragment that implements the listener
     * interface.
     */
    protected SharedPreferences.OnSharedPreferenceChangeListener mAdditionalListener;// setting change listener on additional feature installed
    protected SharedPreferences mSharedPreferences;
    public SettingsFragmentBase() {
        super();
    }

    public SettingsFragmentBase(final int res_id) {
        super();
        // The preferences XML resource is handed to PreferenceListFragment through mXmlId.
        this.mXmlId = res_id;
    }

    // -------------------------------------------------------------------------
    // argument
    // -------------------------------------------------------------------------

    @Override
    public void setArguments(final Bundle args) {
        super.setArguments(args);
        // Reads the arguments as soon as they are set, so the id and flags are known before the
        // fragment is attached.
        readArguments(args);
    }

    private void readArguments(final Bundle args) {
        if (args != null) {
            // A missing id extra gives INVALID_APPWIDGET_ID. A wallpaper preview then uses
            // Integer.MAX_VALUE as a dummy id, and anything else logs an error with a stack dump.
            mWidgetId      = args.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                final boolean isWallPreviewMode = args.getBoolean("android.service.wallpaper.PREVIEW_MODE", false);
                if (isWallPreviewMode) {
                    // Wallpaper だったらdummyを使う
                    mWidgetId = Integer.MAX_VALUE;
                } else {
                    LogUtil.e(TAG, "INVALID APPWIDGET ID");
                    Thread.dumpStack();
                }
            }
            this.mOnInit = args.getBoolean(FORCE_BOOT_KEY, false);
            if (args.containsKey("appWidgetProvider")) {
                mWidgetClassName = args.getString("appWidgetProvider");
            }
            // mForWizard changes only when the key is present, so earlier arguments without it
            // keep the current value.
            if (args.containsKey(EXTRA_FOR_WIZARD)) {
                mForWizard = args.getBoolean(EXTRA_FOR_WIZARD);
            }
        } else {
            LogUtil.e(TAG, "savedInstanceState is null!");
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    public static final String FORCE_BOOT_KEY = "on_force_boot";
    public static final String EXTRA_FOR_WIZARD = "for_wizard";
    protected SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = null;
    protected boolean mForWizard = false;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must be a SettingActivityBase, or this cast throws.
        mActivity = (SettingActivityBase) getActivity();

        if (mWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            final PreferenceManager pref_manager = getPreferenceManager();
            // With an invalid id, mSharedPreferences stays null. restoreCheckBoxPreference checks
            // for that case.
            pref_manager.setSharedPreferencesName(MultiPreferences.getMappedSharedPreferenceName(mActivity, mWidgetId));
            mSharedPreferences = pref_manager.getSharedPreferences();
        }

        if (mWidgetClassName == null) {
            // 強制再起動
            mOnInit = true;
            final AppWidgetManager mgr = AppWidgetManager.getInstance(mActivity);
            final AppWidgetProviderInfo info = mgr.getAppWidgetInfo(mWidgetId);
            if (info != null) {
                mWidgetClassName = info.provider.getClassName();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View ret = super.onCreateView(inflater, container, savedInstanceState);
        // The swipe handling is attached only on HONEYCOMB and later. An exception from the
        // detector counts as the touch not being handled.
        if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB)) {
            ret.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    try {
                        return gestureDetector.onTouchEvent(event);
                    } catch (final Exception e) {
                        // 例外時はタッチを処理しない
                    }
                    return false;
                }
            });
        }

        return ret;
    }

    /**
     * 設定変更リスナの登録・解除を切り替える
     * @param enable
     */
    public void setEnableChangeListener(final boolean enable) {
        // Does nothing when the subclass set no listener.
        if (mPrefListener != null) {
            if (enable) {
                mSharedPreferences.registerOnSharedPreferenceChangeListener(mPrefListener);
            } else {
                mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mPrefListener);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPrefListener != null) {
            mSharedPreferences.registerOnSharedPreferenceChangeListener(mPrefListener);
        }

        // Runs on every resume, so wizard removals and listener adoption are applied again each
        // time.
        if (mForWizard) {
            forInitialWizardOption();
        }
    }

    @Override
    public void onPause() {
        if (mPrefListener != null) {
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mPrefListener);
        }
        super.onPause();
    }


    public void setWaitResult(final boolean pause) {
        // Delegates to the host activity. The Appearance fragment sets it before starting an image
        // pick and clears it when the result arrives.
        mActivity.setWaitResult(pause);
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // If the id is still invalid, the stored arguments are read again, then the preference
        // manager is pointed at the widget's file once more.
        if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // args でウィジットIDを覚えておいてあげること
            readArguments(getArguments());
        }
        if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            LogUtil.e(TAG, "INVALID APPWIDGET ID");
        } else {
            final PreferenceManager pref_manager = getPreferenceManager();
            pref_manager.setSharedPreferencesName(MultiPreferences.getMappedSharedPreferenceName(mActivity, mWidgetId));
            mSharedPreferences = pref_manager.getSharedPreferences();
        }
    }


    /**
     * 設定値の変化時の処理をする
     */
    public void onSettingChanged() {

    }


    // ユーザー操作処理群
    class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(final MotionEvent e) {
            // Returning true on down is needed so the detector goes on to report the fling.
            return true;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            boolean result = false;
            try {
                if (e1 == null || e2 == null) {
                    return result;
                }

                // x, y の移動量をチェック
                if (Math.abs(e1.getY() - e2.getY()) > 250) {
                    return result;
                }
                if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                    // 左にフリック -> 今は何もしない

                } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                    // 右にフリック 戻る
                    mActivity.onBackPressed();
                }
            } catch (final Exception e) {
                // 例外は無視して通常処理に任せる
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Created with the fragment, and used only by the touch listener from onCreateView.
     */
    final GestureDetector gestureDetector = new GestureDetector(getActivity(), new SwipeDetector());


    public void trackPreference(final SharedPreferences sharedPreferences, final String key) {
        try {
            // The raw stored value is read from getAll, so any preference type can be tracked. A
            // missing key is sent as "(null)".
            final Object value = sharedPreferences.getAll().get(key);
            final String valueStr = value == null ? "(null)" : value.toString();

            mActivity.setSettingValueForTraker(key, valueStr);
        } catch (final Exception e) {
            LogUtil.e(TAG, "Error on trackPreference:", e);
        }
    }

    // ---------------------------------------------------------------
    // ■ preference utilities
    // ---------------------------------------------------------------
    /**
     * テスト用ログ
     */
    protected static String TAG = "SettingsFragmentBase";// for debug

    /**
     * チェックボックス系の設定状態を復元する
     * @param name
     * @param def
     */
    protected void restoreCheckBoxPreference(final String name, final boolean def) {
        if (mSharedPreferences != null) {
            final CheckBoxPreference pref = (CheckBoxPreference)findPreference(name);
            if (pref != null) {
                // The given default applies only when the key has never been stored.
                pref.setChecked(mSharedPreferences.getBoolean(name, def));
            }
        }
    }

    /**
     * チェックボックス系の設定状態を復元する
     * @param name
     */
    protected void restoreCheckBoxPreference(final String name) {
        if (mSharedPreferences != null) {
            final CheckBoxPreference pref = (CheckBoxPreference)findPreference(name);
            if (pref != null) {
                // When the key is unset, the checkbox keeps the state it already shows, usually
                // the XML default.
                pref.setChecked(mSharedPreferences.getBoolean(name, pref.isChecked()));
            }
        }
    }

    /**
     * 設定値に合わせてサマリ（チェックボックスは状態）を更新するリスナ
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object value) {
            // A list preference shows the label of the matching entry, or no summary if the value
            // is not among its values. A checkbox is checked only for the string "true", and any
            // other type shows the raw value. Returning true lets the change be saved.
            final String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                final ListPreference defaultListPreference = (ListPreference) preference;
                final int index = defaultListPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? defaultListPreference.getEntries()[index] : null);
            } else if (preference instanceof CheckBoxPreference) {
                ((CheckBoxPreference)preference).setChecked(Boolean.parseBoolean(stringValue));
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * 設定値のサマリをアップデートするハンドラを設置して、現在値更新する
     */
    protected void bindPreferenceSummaryToValue(final Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryChangeListener.onPreferenceChange(preference,
                mSharedPreferences.getString(preference.getKey(), ""));
    }

    /**
     * Cached across all instances, so the first context decides the directory and later calls
     * ignore their context argument.
     */
    static File tempDir = null;

    /**
     * テンポラリディレクトリを得る
     * @param context
     * @return
     */
    public static File getTempDir(final Context context) {
        if (tempDir == null) {
            tempDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);// StorageDirectory
            // Falls back to internal storage when external storage is unavailable (null) or not
            // writable.
            if (tempDir == null || !tempDir.canWrite()) {
                tempDir = context.getFilesDir();
            }
        }
        return tempDir;
    }

    /**
     * テンポラリファイルを得る
     * @param context
     * @param base
     * @param id
     * @return
     */
    public static File getTempFile(final Context context, final String base, final int id) {
        // For example, base "bg" and id 5 give "tmp_bg5.jpg" in the temp directory.
        return new File(getTempDir(context), "tmp_"+base+id+".jpg");
    }
    // -------------------------------------------------------------------------------------------
    // 拡張機能対応 if workaround
    // -------------------------------------------------------------------------------------------

    public void forInitialWizardOption() {
        // The parent fragment is known once this fragment is created inside it. Only a parent that
        // implements the change-listener interface is kept, and it then receives every forwarded
        // change.
        final Fragment frag = getParentFragment();// 作成時に親が分かる
        if (frag != null && frag instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
            mAdditionalListener = (SharedPreferences.OnSharedPreferenceChangeListener)frag;
        }
    }
}
