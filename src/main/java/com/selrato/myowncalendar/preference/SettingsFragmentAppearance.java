/*
 * Drives the appearance settings screen for one widget. The constructor builds a preference
 * listener that records each change, asks PreferenceControl to reconfigure the widget when a key
 * needs it, and forwards the key to any additional listener. onStart wires the background-image
 * preference to the widget's size and id, and sets up the layout-editor and web-font entries.
 * Image selection runs from the permission result to a gallery intent started on the activity,
 * then back through onActivityResult into the crop dialog. The static bootWebFontSelectFragment
 * opens the font selector and writes choices into the widget's own preferences, and wizard mode
 * strips several entries and turns preview off.
 */
package com.selrato.myowncalendar.preference;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.selrato.common.preference.BackgroundImageSettingPreference;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.NetUtil;
import com.selrato.common.widget.DLFontSelectorFragment;
import com.selrato.common.widget.ImageSelectCropDialog;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingActivityBase;
import com.selrato.myowncalendar.widget.WidgetViewControl;

import java.io.File;

public class SettingsFragmentAppearance extends SettingsFragmentBase {
    public SettingsFragmentAppearance() {
        // TAG is a static field of the base class, so this assignment changes the tag used by
        // every fragment that shares it, not just this instance.
        super(R.xml.pref_frag_appearance);
        TAG = "SettingsFragmentAppearance";// for debug
        // The base class registers this listener in onResume and unregisters it in onPause. It is
        // also handed to bootWebFontSelectFragment, so font-selector actions are reported through
        // it too.
        mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
                trackPreference(sharedPreferences, key);

                // With no valid widget id, the change is still tracked and still forwarded to
                // mAdditionalListener, but no reconfigure is sent.
                if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                    LogUtil.e(TAG, "set widgetId is Invalid!!");
                } else {
                    final boolean needReconfigure  = PreferenceControl.needReconfigure(mWidgetId, key);
                    final WidgetViewControl wvctrl = MyOwnCalendarProvider.getWidgetViewControl(mWidgetId);

                    // The preview flag is true only when a view control exists for the widget,
                    // that control wants a preview for this key, and forInitialWizardOption has
                    // not cleared previewEnabled. It only sets the last argument of
                    // sendReconfigure.
                    final boolean bExecPreview = (wvctrl != null && wvctrl.shouldShowPreviewOnChange(key) && previewEnabled);

                    if (needReconfigure) {
                        PreferenceControl.sendReconfigure(mActivity, mWidgetId, mWidgetClassName, bExecPreview);
                    }
                }
                if (mAdditionalListener != null) {
                    mAdditionalListener.onSharedPreferenceChanged(sharedPreferences, key);
                }
            }
        };
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request code CROP_FROM_FILE, or any result that is not OK, clears the wait flag set before the
        // picker started. An OK result with another code leaves the flag set.
        if (ImageSelectCropDialog.CROP_FROM_FILE == requestCode || resultCode != Activity.RESULT_OK) {
            setWaitResult(false);
        }
        // Building the crop dialog needs the widget width and height, which onStart copies from
        // the view control. Without them, or on a cancelled or failed result, the result is only
        // logged.
        if (resultCode != Activity.RESULT_OK || this.mWidgetSize == null) {
            if (this.mWidgetSize == null) {
                LogUtil.e(TAG, "onActivityResult: size is null: result="+resultCode);
            } else {
                LogUtil.e(TAG, "onActivityResult: result is not OK:"+resultCode);
            }
        } else try {
            // getDialog takes the widget id and the size saved in onStart, so the dialog crops to
            // the widget's dimensions.
            final BackgroundImageSettingPreference backgroundImagePref = (BackgroundImageSettingPreference)findPreference("pref_key_background_image");
            final ImageSelectCropDialog imageDialog = backgroundImagePref.getDialog(getActivity(), this.mWidgetId, this.mWidgetSize.x, this.mWidgetSize.y);

            // For CROP_FROM_FILE the dialog is shown first, so it is visible when it takes the result.
            if (ImageSelectCropDialog.CROP_FROM_FILE == requestCode) {
                imageDialog.show();
            }
            // Activity 返却先の自分でも処理する
            imageDialog.onActivityResult(requestCode, resultCode, intent);
        } catch (final Exception e) {
            // Any failure here is logged and the result is dropped, including a failed cast or a
            // missing preference.
            LogUtil.e(TAG, "onActivityResult:", e);
        }
    }

    /**
     * パーミッションのリクエストの結果を受け取る
     * @param requestCode   リクエストコード
     * @param permissions   要求を出しているパーミッション
     * @param grantResults  結果 PackageManager.PERMISSION_GRANTED or PERMISSION_DENIEDなど。
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // An empty grantResults array, as when the request is cancelled, is treated the same as a
        // denial: no picker is opened.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ImageSelectCropDialog.CAN_PICK_FROM_FILE:	// 外部ストレージの読み込み -> ギャラリーを開く
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final Intent intent = new Intent();
                    // The intent asks for any image MIME type through ACTION_GET_CONTENT, so the
                    // user can pick from any app that serves content.
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Started from the activity, so the picked image comes back to the activity
                    // under request code PICK_FROM_FILE.
                    mActivity.startActivityForResult(intent, ImageSelectCropDialog.PICK_FROM_FILE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        // Dismisses any image dialog still open from this preference before the fragment stops.
        // The null check covers a layout without this key.
        final BackgroundImageSettingPreference backgroundImagePref = (BackgroundImageSettingPreference)findPreference("pref_key_background_image");
        if (backgroundImagePref != null) {
            backgroundImagePref.closeDialog();
        }

        super.onStop();
    }


    /**
     * Cleared only by forInitialWizardOption and read only by the change listener, so wizard-mode
     * changes still reconfigure the widget but never request a preview.
     */
    private boolean previewEnabled = true;

    /**
     * フォントダウンロード用テンポラリファイルの置き場
     */
    public static File getFontDir(final Context context) {
        // Font downloads share the base class's temp directory: the external Pictures files
        // directory, or internal storage when that is missing or not writable.
        return getTempDir(context);
    }

    /**
     * 再設定を行うアクション
     */
    final class ReconfigureRunnable implements Runnable {
        @Override
        public final void run() {
            // This uses the form of sendReconfigure without a preview flag. onStart registers it
            // through setOnImageSetRunner, so it runs after a background image is set.
            PreferenceControl.sendReconfigure(mActivity, mWidgetId, mWidgetClassName);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The result is used without a null check, so the preference must exist in
        // pref_frag_appearance.
        final BackgroundImageSettingPreference backgroundImagePref = (BackgroundImageSettingPreference)findPreference("pref_key_background_image");
        // Activity なども早めに渡す
        backgroundImagePref.setActivity(getActivity());

        // mOnInit comes from the FORCE_BOOT_KEY argument or is forced by the base class when the
        // provider class name is unknown. In that state the background-image entry is disabled and
        // shows an explanatory summary.
        if (mOnInit) {
            backgroundImagePref.setEnabled(false);
            backgroundImagePref.setSummary(R.string.pref_summary_background_image_disabled);
        }
        // この次の用意をしておく
        final WidgetViewControl widgetViewCtrl   = MyOwnCalendarProvider.getWidgetViewControl(mWidgetId);

        // Size, file id and the reconfigure runner are set only when a view control exists.
        // Otherwise mWidgetSize keeps its earlier value, possibly null, and onActivityResult then
        // skips the image.
        if (widgetViewCtrl != null) {
            this.mWidgetSize = widgetViewCtrl.getWidgetSize();

            backgroundImagePref.setSize(this.mWidgetSize.x, this.mWidgetSize.y);
            backgroundImagePref.setFileId(mWidgetId);// どのファイルか、を設定
            backgroundImagePref.setOnImageSetRunner(new ReconfigureRunnable());
        } else {
            LogUtil.w(TAG, "Can't get WidgetViewControl: id="+mWidgetId);
            // A valid id with no view control gets a plain reconfigure request.
            if (mWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                PreferenceControl.sendReconfigure(mActivity, mWidgetId, mWidgetClassName);
            }
        }

        // Restores the stored checkbox values. If a key was never saved, rounded corners default
        // to on and drop shadow defaults to off.
        restoreCheckBoxPreference("pref_key_rounded_corner", true);
        restoreCheckBoxPreference("pref_key_font_use_drop_shadow", false);

        final Preference pref_layout = findPreference("layout_editor");
        if (pref_layout != null) {
            pref_layout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Opens the layout editor as a child fragment under the key "layout_editor".
                    mActivity.transitToChildFragment("layout_editor", new SettingsFragmentLayout());
                    return true;
                }
            });
        }

        final Preference pref_webfont = findPreference("pref_key_select_web_font");
        if (pref_webfont != null) {
            pref_webfont.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Returns false when the font picker could not open (offline or no view
                    // control), so the click counts as not handled.
                    return bootWebFontSelectFragment(mActivity, mWidgetId, mPrefListener);
                }
            });
        }

        // 画像選択っぽい時は待ちにする
        if (backgroundImagePref != null) {
            // Sets the activity's wait flag just before the preference starts an activity for a
            // result. onActivityResult clears it again.
            backgroundImagePref.setBeforeStartForResultListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    setWaitResult(true);
                }
            });
        }

        // プレビュー追加
        final SelectCustomFontPreference pref_text_view_font = (SelectCustomFontPreference)findPreference("pref_key_text_font");
        if (pref_text_view_font != null && widgetViewCtrl != null) {
            // The font preview shows the widget's own date-time text, split with "\n " as the
            // separator.
            pref_text_view_font.setText(widgetViewCtrl.calendar.getDateTimeString("\n "));
        }
    }

    /**
     * Web フォントの選択（一覧選択）dialogをブートする
     * @param activity
     * @param widgetId
     * @param prefListener
     * @return
     */
    public static boolean bootWebFontSelectFragment(final SettingActivityBase activity, final int widgetId, final SharedPreferences.OnSharedPreferenceChangeListener prefListener) {

        // Reads and writes the preferences file mapped to this widget id, not the fragment's
        // preference manager.
        final SharedPreferences sharedPreference = MultiPreferences.getSharedPreference(activity, widgetId);
        final WidgetViewControl widgetViewCtrl   = MyOwnCalendarProvider.getWidgetViewControl(widgetId);

        // When offline, a toast is shown and false is returned before anything else is read.
        if (!NetUtil.isOnline(activity.getApplicationContext())) {
            Toast.makeText(activity, activity.getString(R.string.cant_connect_net), Toast.LENGTH_LONG).show();
            return false;
        } else {
            final String filename = sharedPreference.getString("pref_key_text_font", null);

            if (widgetViewCtrl == null) {
                Toast.makeText(activity, activity.getString(R.string.error_remove_and_try), Toast.LENGTH_LONG).show();
                return false;
            } else {
                // An empty or missing stored path gives no current font. Only a name ending in
                // ".ttf" is passed as the current selection, with the extension cut off: for
                // example "/fonts/Abc.ttf" becomes "Abc", while "Abc.otf" passes null.
                final File using_font = (filename != null && filename.length() > 0) ? new File(filename) : null;
                final String using_font_name = using_font != null ? using_font.getName() : null;
                DLFontSelectorFragment.setViewName("settings/WebFontSetting");// 計測用にViewNameを設定
                final DLFontSelectorFragment dlFontSelectFrag = DLFontSelectorFragment.getInstance(
                        widgetViewCtrl.calendar.getDateTimeString(),
                        getFontDir(activity),
                        (using_font_name != null && using_font_name.endsWith(".ttf")) ?
                                using_font_name.substring(0, using_font_name.length() - 4) : null);// Cache 制御・表示を行うFragment

                // The selector starts with PreferenceControl's additional font list.
                dlFontSelectFrag.setFontList(PreferenceControl.getAdditionalFontList());
                dlFontSelectFrag.setOnDestroyListener(new DLFontSelectorFragment.OnDestroyListener() {
                    @Override
                    public final void onDestroy() {
                        // When the selector is destroyed, a ClearFontCacheTask runs on the font
                        // directory with the set of fonts in use, and the back-key hook registered
                        // below is removed.
                        new DLFontSelectorFragment.ClearFontCacheTask(activity, getFontDir(activity), false).execute(PreferenceControl.getUsingFontFileSet());
                        activity.unregisterOnBackKeyPressedListener();
                    }
                });
                dlFontSelectFrag.setOnSelectFontListener(new DLFontSelectorFragment.OnSelectFontListener() {
                    @Override
                    public void onSelectFont(final String selected_name, final DLFontSelectorFragment.Operation operation) {
                        // Setting a font reports the text-font key. Adding to or removing from the
                        // list reports the web-font list key instead.
                        String prefKey = "pref_key_text_font";
                        switch (operation) {
                        case setFont:
                            // 選択・・・ファイルが選択された
                            PreferenceControl.setUsingFont(sharedPreference.getString("pref_key_text_font", null), selected_name);
                            if (selected_name != null) {
                                sharedPreference.edit().putString("pref_key_text_font", selected_name).commit();
                            }
                            break;
                        case addToList:
                            // 「追加」
                            dlFontSelectFrag.setFontList(PreferenceControl.addFontToList(selected_name));
                            // After an add, the new list is set and the view is refreshed with
                            // updateFontList.
                            dlFontSelectFrag.updateFontList();
                            prefKey = "pref_key_list_web_font";
                            break;
                        case removeFromList:
                            // 「除去」
                            dlFontSelectFrag.setFontList(PreferenceControl.removeFontFromList(selected_name));
                            prefKey = "pref_key_list_web_font";
                            break;
                        default:
                            break;
                        }
                        if (prefListener != null) {
                            prefListener.onSharedPreferenceChanged(sharedPreference, prefKey);
                        }
                    }
                });
                // Opens the selector as a child fragment under the web-font preference key.
                activity.transitToChildFragment("pref_key_select_web_font", dlFontSelectFrag, false);
                activity.registerOnBackKeyPressedListener(new SettingActivityBase.OnBackKeyPressedListener() {
                    @Override
                    public boolean onBackKeyPressed() {
                        // While the selector is open, the back key goes to the fragment first, and
                        // its return value decides whether the press was consumed.
                        return dlFontSelectFrag.dispatchBack();
                    }
                });
                return true;
            }
        }
    }

    @Override
    public void forInitialWizardOption() {
        // The base call adopts the parent fragment as the additional listener if it implements the
        // change-listener interface.
        super.forInitialWizardOption();

        // In the wizard, the font, web-font, layout-editor and drop-shadow entries are removed.
        // Each removal is skipped if the preference is absent.
        final Preference pref_text_view_font = findPreference("pref_key_text_font");
        if (pref_text_view_font != null) {
            getPreferenceScreen().removePreference(pref_text_view_font);
        }

        final Preference pref_select_web_font = findPreference("pref_key_select_web_font");
        if (pref_select_web_font != null) {
            getPreferenceScreen().removePreference(pref_select_web_font);
        }

        final Preference pref_layout_editor = findPreference("layout_editor");
        if (pref_layout_editor != null) {
            getPreferenceScreen().removePreference(pref_layout_editor);
        }
        final Preference pref_drop_shadow = findPreference("pref_key_font_use_drop_shadow");
        if (pref_drop_shadow != null) {
            getPreferenceScreen().removePreference(pref_drop_shadow);
        }

        // Stops preview requests for the rest of this fragment's life.
        previewEnabled = false;
    }
}
