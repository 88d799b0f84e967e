/*
 * Binds the screen-filter settings screen to a FunctionHandler taken from MyOwnCalendarProvider.
 * onStart first restores the enable checkbox from the common preferences, then attaches listeners
 * to the enable checkbox, the begin and end time pickers, intensity, color, the reset-color button
 * and the target-widget entry. Each change listener forwards its value to the handler under
 * FUNC_SCREEN_FILTER and returns true only when the forward happens, and Android saves the new
 * preference value only on true. Picking a target opens a dialog, and setTargetWidgetId pushes the
 * chosen id to the handler and shows that widget's time string.
 */
package com.selrato.myowncalendar.preference;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;

import com.selrato.common.preference.ColorPickerPreference;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.common.util.PermissionUtil;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.function.FunctionHandler;
import com.selrato.myowncalendar.function.ScreenFilter;
import com.selrato.myowncalendar.widget.SelectSettingDialog;
import com.selrato.myowncalendar.widget.WidgetViewControl;

/**
 * 画面フィルター設定画面
 */
public class SettingsFragmentScreenFilter extends SettingsFragmentBase
{
    /**
     * Holds the dialog made by the latest showSelectWidgetDialog call and is replaced on each
     * call.
     */
    DialogFragment widgetSelectDialog;

    public SettingsFragmentScreenFilter()
    {
        // Stores the preference XML resource and the log tag in fields inherited from
        // SettingsFragmentBase.
        mXmlId = R.xml.pref_frag_screen_filter;
        TAG = "SettingsFragmentScreenFilter";
    }

    /**
     * 画面フィルター有効チェックボックスの復帰
     */
    @Override
    protected void restoreCheckBoxPreference(String key)
    {
        // With no common preferences the checkbox keeps whatever state it already has.
        if(PreferenceControl.getCommonPreferences() == null) return;

        final CheckBoxPreference pref = (CheckBoxPreference)findPreference(key);
        if(pref != null)
        {
            // The current checked state is the default, so a key missing from the common
            // preferences leaves the checkbox as it is.
            boolean val = PreferenceControl.getCommonPreferences().getBoolean(key, pref.isChecked());
            pref.setChecked(val);
        }
        else
        {
            LogUtil.e(TAG, "restoreCheckBoxPreference: pref not found, name:" + key);
        }
    }

    /**
     * Runs on every start, so all listeners are attached again each time the fragment becomes
     * visible.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // 開始時刻
        TimePickerPreference pref_begin_time =
                (TimePickerPreference)findPreference("func-screenfilter-begin-time");
        // Both pickers take the 24-hour flag stored for this fragment's widget id.
        pref_begin_time.setIs24h(PreferenceControl.getTimeIs24h(mActivity, mWidgetId));
        // One listener serves both pickers and tells them apart by preference key.
        pref_begin_time.setOnPreferenceChangeListener(timeChangeListener);

        // 終了時刻
        TimePickerPreference pref_end_time =
                (TimePickerPreference)findPreference("func-screenfilter-end-time");
        pref_end_time.setIs24h(PreferenceControl.getTimeIs24h(mActivity, mWidgetId));
        pref_end_time.setOnPreferenceChangeListener(timeChangeListener);

        // enable
        restoreCheckBoxPreference("func-screenfilter-enable");
        Preference pref = findPreference("func-screenfilter-enable");
        pref.setOnPreferenceChangeListener(enableChangeListener);

        // intensity
        pref = findPreference("func-screenfilter-intensity");
        pref.setOnPreferenceChangeListener(intensityChangeListener);

        // color
        final ColorPickerPreference colorPreference =
                (ColorPickerPreference)findPreference("func-screenfilter-color");
        colorPreference.setOnPreferenceChangeListener(colorChangeListener);

        // reset color ボタン
        Preference pref_reset_color = findPreference("func-screenfilter-reset-color");
        pref_reset_color.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The reset goes through the color listener, so the handler gets the default color
                // exactly as if the user had picked it.
                boolean bRet = colorChangeListener.onPreferenceChange(preference,
                        ScreenFilter.default_color);
                // The picker shows the default color even when the listener returned false because
                // no handler was found.
                colorPreference.setColor(ScreenFilter.default_color);
                return bRet;
            }
        });

        // target
        Preference pref_target_widget = findPreference("func-screenfilter-target-wid");
        pref_target_widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // show widget select
                showSelectWidgetDialog();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }


    /**
     * 画面フィルター設定の有効/無効が変更された
     */
    Preference.OnPreferenceChangeListener enableChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            boolean bRet = false;
            try
            {
                // The cast unboxes a Boolean, and a null or non-Boolean value throws and ends in
                // the catch below, which returns false.
                boolean val = (boolean)newValue;

                // モニタリングウィジェットを取得する
                WidgetViewControl widgetView = MyOwnCalendarProvider.getWidgetViewControl(mWidgetId);
                if(widgetView != null)
                {
                    MultiPreferences.getSharedPreference(mActivity);
                    MultiPreferences.getSharedPreference(widgetView.getContext());

                    // The on/off state reaches the provider, using the monitored widget's context,
                    // before the handler itself is updated.
                    MyOwnCalendarProvider.setFunction(widgetView.getContext(), val);

                    // サービスを取得する
                    FunctionHandler handler = MyOwnCalendarProvider.getFunctionHandler();
                    if(val)
                    {
                        if(handler != null)
                        {
                            // Overlay permission is requested before the handler is switched on.
                            PermissionUtil.permitOverlay(mActivity, WidgetViewControl.OVERLAY_PERMISSION);

                            // 機能を有効にするとまず先にハンドラにSwitch情報を入れる
                            handler.setEnabled(FunctionHandler.FUNC_SCREEN_FILTER, val);
                            // ターゲットIDなどの情報を先に設定しておく。
                            handler.setTargetWidget(FunctionHandler.FUNC_SCREEN_FILTER, mWidgetId);
                        }
                        else
                        {
                            LogUtil.e(TAG, "can't get function screen filter");
                        }

                        // Reads the saved flag with val as the fallback, so the check passes
                        // whenever the key is absent.
                        MyDebugUtils.assertTrue(PreferenceControl.getCommonPreferences().getBoolean(
                                            "func-screenfilter-enable", val));

                        // A clock update for this widget is sent only on enabling and whether or
                        // not a handler was found.
                        PreferenceControl.sendUpdateClock(mActivity, mWidgetId, mWidgetClassName);
                    }
                    else
                    {
                        // Disabling only clears the handler's flag and leaves the target widget
                        // and clock untouched.
                        if(handler != null)
                        {
                            handler.setEnabled(FunctionHandler.FUNC_SCREEN_FILTER, val);
                        }
                    }
                    // Returns true whenever the widget view exists, even if no handler was found,
                    // so the checkbox value is still saved.
                    bRet = true;
                }
                else
                {
                    LogUtil.e(TAG, "widget is null");
                }
            }
            catch (Exception e)
            {
                // Any failure in the steps above leaves bRet false, so Android does not save the
                // checkbox change.
                LogUtil.e(TAG, "setEnableSetting:", e);
            }
            return bRet;
        }
    };

    /**
     * 画面フィルター設定の透明度が変更された
     */
    Preference.OnPreferenceChangeListener intensityChangeListener
        = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            boolean bRet = false;

            // newValue must be an Integer, and a failed cast here is not caught by this listener.
            int value = (int)newValue;
            // サービスを取得する
            FunctionHandler handler = MyOwnCalendarProvider.getFunctionHandler();
            if(handler != null)
            {
                handler.setParameter(FunctionHandler.FUNC_SCREEN_FILTER,
                                                  "func-screenfilter-intensity", value);
                bRet = true;
            }
            else
            {
                LogUtil.e(TAG, "IntensityListener:service is null");
            }
            return bRet;
        }
    };

    /**
     * 時間が変更された
     */
    Preference.OnPreferenceChangeListener timeChangeListener
            = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            // The time is read from the picker itself rather than from newValue.
            Time value = ((TimePickerPreference)preference).getTime();
            // サービス取得して転送
            boolean bRet = false;
            FunctionHandler handler = MyOwnCalendarProvider.getFunctionHandler();
            if(handler != null)
            {
                // The preference key is forwarded so the handler can tell the begin time from the
                // end time.
                handler.setParameter(FunctionHandler.FUNC_SCREEN_FILTER, preference.getKey(), value);
                bRet = true;
            }
            else
            {
                LogUtil.e(TAG, "TimeListener : service is null");
            }
            return bRet;
        }
    };

    /**
     * 色が変更された
     */
    Preference.OnPreferenceChangeListener colorChangeListener
            = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            boolean bRet = false;

            int color = (int)newValue;
            FunctionHandler handler = MyOwnCalendarProvider.getFunctionHandler();
            if(handler != null)
            {
                // The color is forwarded under the key of the preference that fired, and with no
                // handler it returns false so the change is not saved.
                handler.setParameter(FunctionHandler.FUNC_SCREEN_FILTER, preference.getKey(), color);
                bRet = true;
            }
            else
            {
                LogUtil.e(TAG, "ColorListener: service is null");
            }
            return bRet;
        }
    };

    /*************************************************************
     * 以下ターゲットウィジェットセットのための処理
     */
    public void showSelectWidgetDialog()
    {
        // Removes any dialog already shown under the same tag so that only one selection dialog
        // exists.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("select_widget_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding to the back stack lets Back dismiss the dialog and undo this transaction.
        ft.addToBackStack(null);

        // The dialog starts from this fragment's widget id.
        widgetSelectDialog = SelectSettingDialog.newInstance(mWidgetId, false);
        widgetSelectDialog.show(ft, "select_widget_dialog");
    }
    /**
     * Sets the handler's target to id and then, if a widget view exists for id, shows that
     * widget's time string as the entry's summary. With no handler nothing changes apart from a
     * log entry.
     */
    public void setTargetWidgetId(int id)
    {
        try
        {
            // サービスに設定する
            FunctionHandler handler = MyOwnCalendarProvider.getFunctionHandler();
            if(handler != null)
            {
                handler.setTargetWidget(FunctionHandler.FUNC_SCREEN_FILTER, id);
                // The lookup uses the chosen id, not this fragment's own widget id.
                WidgetViewControl widgetView = MyOwnCalendarProvider.getWidgetViewControl(id);
                // 対象ウィジェットの時刻文字列を表示
                if(widgetView != null)
                {
                    findPreference("func-screenfilter-target-wid").setSummary(
                                                widgetView.calendar.getTimeString());
                }
            }
            else
            {
                LogUtil.e(TAG, "setTargetWidgetId: service is null");
            }
        }
        catch(Exception ex)
        {
            // Any exception, such as a missing preference, is logged with the same message as the
            // missing-handler case.
            LogUtil.e(TAG, "setTargetWidgetId: service is null");
        }
    }

}
