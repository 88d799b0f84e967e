/*
 * Configuration activity that walks a newly placed widget through the setup wizard. onCreate reads
 * the widget id and provider class from the boot intent into static fields, which the static
 * getters and createBootIntent expose. It seeds that widget's preferences and its preview size,
 * and hands the pages and preview to a UIBuilder, which onPostCreate builds. The result starts as
 * RESULT_CANCELED, and only finishInit reports RESULT_OK. onDestroy removes a widget not reported
 * as initialized, unless the activity is only being recreated, and then resets both static fields.
 */
package com.selrato.myowncalendar.wizard;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.Widget;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingActivityBase;
import com.selrato.myowncalendar.SettingFragmentActivity;
import com.selrato.myowncalendar.preference.PreferenceControl;
import com.selrato.myowncalendar.widget.WidgetViewControl;

public class InitialWizardActivity extends SettingActivityBase {

    public static final String FRAGMENT_TAG = "welcome_wizard_dialog";
    /**
     * Extra and argument key for the widget id, used in intents and fragment arguments.
     */
    public static final String KEY_WIDGET_ID = "appWidgetId";
    /**
     * Extra and argument key for the widget provider's class name.
     */
    public static final String KEY_WIDGET_CLASS = "appWidgetProvider";
    /**
     * Static so other code can read it through the getters while the wizard runs. A value of 0
     * means no widget, and onDestroy resets it to 0.
     */
    private static int initializingWidgetId;
    private static String initializingWidgetClassName;
    private UIBuilder uiBuilder;
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate only when a boot intent exists; finishInit puts the final result into
     * it.
     */
    private Intent resultIntent;

    public static int getInitilizingWidgetId() {
        return initializingWidgetId;
    }

    public static String getInitilizingWidgetClassName() {
        return initializingWidgetClassName;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent intent = mBootIntent;
            if (intent != null) {
                LogUtil.v("got data:%s", intent.getExtras().keySet());
                initializingWidgetId = intent.getIntExtra(InitialWizardActivity.KEY_WIDGET_ID, 0);
                // When the id is missing but the wallpaper preview flag is set, the id becomes
                // Integer.MAX_VALUE, so the non-zero branches below still run.
                if (initializingWidgetId == 0
                        && intent.getBooleanExtra("android.service.wallpaper.PREVIEW_MODE", false)) {
                    initializingWidgetId = Integer.MAX_VALUE;
                }
                resultIntent = new Intent();
                resultIntent.putExtra(InitialWizardActivity.KEY_WIDGET_ID, initializingWidgetId);
                // The cancelled result is set first, so any exit other than finishInit reports a
                // cancellation to the caller.
                setResult(RESULT_CANCELED, resultIntent);

                initializingWidgetClassName = intent.getStringExtra(InitialWizardActivity.KEY_WIDGET_CLASS);
                // When no class name was passed, it is taken from the provider registered for this
                // id. It stays null if the manager or the provider info is missing.
                if (initializingWidgetClassName == null) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                    AppWidgetProviderInfo widgetInfo = appWidgetManager == null ? null
                            : appWidgetManager.getAppWidgetInfo(initializingWidgetId);
                    if (widgetInfo != null && widgetInfo.provider != null) {
                        initializingWidgetClassName = widgetInfo.provider.getClassName();
                    }
                }
                // Preference seeding and sizing are skipped for id 0.
                if (initializingWidgetId != 0) {
                    WidgetViewControl viewControl = MyOwnCalendarProvider.getWidgetViewControl(initializingWidgetId);
                    mWidgetPreferences = MultiPreferences.getSharedPreference(this, initializingWidgetId);
                    SharedPreferences.Editor editor = mWidgetPreferences.edit();
                    editor.putInt("init_preference_ver", 2);
                    // The stored widget_id is written only when it is absent (0), so an existing
                    // value is kept.
                    if (mWidgetPreferences.getInt("widget_id", 0) == 0) {
                        editor.putInt("widget_id", initializingWidgetId);
                    }
                    // commit writes synchronously, so the values are stored before the rest of
                    // setup reads them.
                    editor.commit();
                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
                    Point widgetSize = Widget.getAppWidgetPixelSize(
                            widgetManager.getAppWidgetInfo(initializingWidgetId), this.getResources(),
                            new Point(2, 1));

                    // The preview is sized, and the common preferences initialized, only when both
                    // the view control and the computed pixel size exist.
                    if (viewControl != null && widgetSize != null) {
                        LogUtil.i("widgetSize:%s", widgetSize);
                        viewControl.setWidgetSize(widgetSize.x, widgetSize.y);

                        PreferenceControl.initCommon(viewControl.getContext());

                    }
                }
                LogUtil.v("create: for widgetId:%d, class:%s", initializingWidgetId, initializingWidgetClassName);
            } else {
                LogUtil.e("InitialWizardActivity", "bootIntent is null!");
                PreferenceControl.setEnableReload(initializingWidgetId, true);
                finish();
            }

            setContentView(R.layout.slide_fragment_layout);
            mContentResId = R.id.slide_fragment_root;

            sendViewToTracker("wizard/first_view");

            uiBuilder = new UIBuilder(this, initializingWidgetId);

        } catch (Exception e) {
            LogUtil.e("InitialWizardActivity", "onCreate", e);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The pages are built only for a non-zero widget id, after onCreate has set both static
        // fields.
        if (InitialWizardActivity.initializingWidgetId != 0) {
            uiBuilder.buildView(InitialWizardActivity.initializingWidgetId, InitialWizardActivity.initializingWidgetClassName);
        }
    }

    @Override
    public void onResume() {
        // Cleared before super.onResume so focus changes that follow are handled.
        paused = false;
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // only fit the preview image while the activity is in the foreground
        if (!paused) {
            // Fits the preview image to its space.
            uiBuilder.fitImageSize();
        }
    }

    /**
     * True between onPause and onResume; read by onWindowFocusChanged.
     */
    boolean paused = false;

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            LogUtil.w("InitialWizardActivity", "dismissProgressDialogIfShown", e);
        }
        // The builder is torn down before deciding whether to remove the widget.
        uiBuilder.destroy();
        WidgetViewControl viewControl = MyOwnCalendarProvider.getWidgetViewControl(initializingWidgetId);
        // If the widget was not marked as initialized, the half-configured widget is removed, unless
        // the activity is only recreated for a configuration change. This goes through its view
        // control when one exists; otherwise only its preferences are deleted.
        if (!isChangingConfigurations()
                && !PreferenceControl.isSuccessfullyInited(getApplicationContext(), initializingWidgetId)) {
            LogUtil.w("InitialWizardActivity", "Not initialize normally. delete");
            if (viewControl != null) {
                viewControl.delete();
            } else {
                LogUtil.e("InitialWizardActivity", "WidgetView is null?? : " + initializingWidgetId);
                PreferenceControl.deletePreferences(this, initializingWidgetId);
            }
        }
        // Resetting the statics makes the next wizard start with no widget id.
        initializingWidgetClassName = null;
        initializingWidgetId = 0;
    }

    @Override
    public void onBackPressed() {
        // A registered back listener gets the first chance and consumes the key by returning true.
        // Otherwise, with no nested screens on the back stack, the builder steps back a page or,
        // on the first page, cancels the whole setup; with entries, the default handling pops one.
        if (mOnBackListener == null || !mOnBackListener.onBackKeyPressed()) {
            if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                if (uiBuilder.canGoBack()) {
                    uiBuilder.goBack();
                } else {
                    finishCanceled();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    public void finishInit() {
        // This depends on resultIntent, which exists only when onCreate received a boot intent.
        resultIntent.putExtra(KEY_WIDGET_ID, initializingWidgetId);
        setResult(RESULT_OK, resultIntent);
        // Stores widget_init_success together with preference version 2 before the widget is
        // reconfigured.
        mWidgetPreferences.edit()
                .putBoolean("widget_init_success", true)
                .putInt("init_preference_ver", 2)
                .commit();
        PreferenceControl.setEnableReload(initializingWidgetId, true);
        PreferenceControl.sendReconfigure(this, initializingWidgetId, initializingWidgetClassName,
                false);
        // Sets the widget's interval to one minute: MINUTE_IN_MILLIS * 1 = 60000 ms.
        MyOwnCalendarProvider.setInterval(this, initializingWidgetId,
                DateUtils.MINUTE_IN_MILLIS * 1, initializingWidgetClassName);
        // finish() leads to onDestroy, which resets the static id and class.
        finish();
    }

    /**
     * Cancels setup by removing the half-made widget. This goes through the provider's deletion
     * path when a view control exists; otherwise only the preferences are removed. Reload is then
     * re-enabled and the activity finishes.
     */
    public void finishCanceled() {
        WidgetViewControl viewControl = MyOwnCalendarProvider.getWidgetViewControl(initializingWidgetId);
        if (viewControl != null) {
            MyOwnCalendarProvider.deletedProcess(getApplicationContext(), initializingWidgetClassName, initializingWidgetId);
        } else {
            LogUtil.e("InitialWizardActivity", "finishCanceled:WidgetView is null?? : " + initializingWidgetId);
            PreferenceControl.deletePreferences(this, initializingWidgetId);
        }
        PreferenceControl.setEnableReload(initializingWidgetId, true);
        finish();
    }

    @Override
    public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
        LogUtil.v("onPreferenceAttached:id hex = " + Integer.toHexString(xmlId));
    }

    @Override
    protected Intent createBootIntent() {
        // Intent for the full settings screen, carrying the current widget id and provider class.
        final Intent intent = new Intent(this, SettingFragmentActivity.class);
        intent.putExtra(InitialWizardActivity.KEY_WIDGET_ID, initializingWidgetId);
        intent.putExtra(InitialWizardActivity.KEY_WIDGET_CLASS, initializingWidgetClassName);

        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_action_provider, menu);
        MenuItem okItem = menu.findItem(R.id.menu_ok);
        if (okItem != null) {
            okItem.setVisible(true);
            okItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The OK item completes setup only when no nested screen is open; otherwise it
                    // closes the top nested screen at once.
                    if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                        InitialWizardActivity.this.finishInit();
                    } else {
                        getSupportFragmentManager().popBackStackImmediate();
                    }
                    return true;
                }
            });
        }
        // Returning true makes the inflated menu show.
        return true;
    }

    protected void updateSettingAndView() {
        // Rebuilds the preview from the current settings; wizard pages reach this through the base
        // fragment.
        uiBuilder.updateSettingAndView();
    }

    public WidgetViewControl getWidgetViewControl() {
        return uiBuilder.getWidgetViewControl();
    }

    @Override
    public int getWidgetId() {
        // Returns the static id, which is 0 once onDestroy has run.
        return initializingWidgetId;
    }

}
