/*
 * Settings screen for one home-screen widget, opened with that widget's id and provider class
 * name, or from an alarm that carries an Alarm parcel. onCreate builds the navigation drawer, then
 * firstBoot works out widgetId and widgetProvider from the boot intent, opens the per-widget
 * preferences and adds the first settings fragment to the content pane. Clicking a subcategory
 * swaps that fragment, passing it the boot intent's extras as arguments. Copying another widget's
 * settings goes from the select dialog's listener to CopySettingTask on a background thread, and
 * then to messageHandler on the UI thread; reload for this widget is switched off while the copy
 * runs. The options menu covers reload, the store page, feedback mail, clearing the font cache and
 * exit, and onStop closes the screen unless a result is awaited.
 */
package com.selrato.myowncalendar;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.ShareActionProvider;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selrato.alarm.Alarm;
import com.selrato.common.preference.BackgroundImageSettingPreference;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.preference.PreferenceListFragment;
import com.selrato.common.util.LogUtil;
import com.selrato.common.widget.DLFontSelectorFragment;
import com.selrato.myowncalendar.preference.AlarmClockFragment;
import com.selrato.myowncalendar.preference.PreferenceControl;
import com.selrato.myowncalendar.preference.SettingsFragmentAnalog;
import com.selrato.myowncalendar.preference.SettingsFragmentAppearance;
import com.selrato.myowncalendar.preference.SettingsFragmentBase;
import com.selrato.myowncalendar.preference.SettingsFragmentDate;
import com.selrato.myowncalendar.preference.SettingsFragmentGeneral;
import com.selrato.myowncalendar.preference.SettingsFragmentLauncher;
import com.selrato.myowncalendar.preference.SettingsFragmentOverlay;
import com.selrato.myowncalendar.preference.SettingsFragmentScreenFilter;
import com.selrato.myowncalendar.preference.SettingsFragmentTime;
import com.selrato.myowncalendar.widget.SelectSettingDialog;
import com.selrato.myowncalendar.widget.WidgetViewControl;

import java.io.File;
import java.util.Set;

/**
 * 設定画面のメインActivityです。
 * ウィジェットから直接、あるいはアラーム経由で呼び出されます。
 * 各要素の設定項目については、各Fragmentで定義しています。
 */
public class SettingFragmentActivity extends SettingActivityBase implements PreferenceListFragment.OnPreferenceAttachedListener {

    /**
     * 起動Intentでウィジェットのプロバイダークラス名を渡すExtraのキー
     */
    public static final String EXTRA_APPWIDGET_PROVIDER = "appWidgetProvider";
    /**
     * 共有テキストで使用するStoreのURL
     */
    public static final String STORE_URL_STRING = "http://play.google.com/store/apps/details?id=com.selrato.myowncalendar";
    /**
     * StoreのURI
     */
    public static final Uri STORE_URI = Uri.parse(STORE_URL_STRING);
    /**
     * PlayStoreアプリケーションのURI
     */
    public static final Uri MARKET_URI = Uri.parse("market://details?id=com.selrato.myowncalendar");

    /**
     * ShareProviderのデフォルト文字列として使用するハッシュタグ
     */
    public static final String HASH_TAG = "#WATASHI_CLOCK";
    /**
     * 設定のコピーをバックグラウンドで処理し、処理完了後に送るメッセージ
     */
    public static final int MSG_SETTING_COPIED = 1;
    /**
     * ProgressDialogの非表示を行うメッセージ
     */
    public static final int MSG_DISMISS_PROGRESS = 2;

    /**
     * 初回起動が完了したことを示すPreferenceのキー
     */
    public static final String doneFirstBootKey = "first_boot_is_done";

    /**
     * このActivityを起動したWidgetのID
     */
    private int widgetId;
    /**
     * このActivityを起動したWidgetのクラス名
     */
    private String widgetProvider;

    /**
     * ドロワーのレイアウト
     */
    private DrawerLayout drawerLayout;
    /**
     * ドロワーのトグルボタン
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * ステータス変更を通知するためのリスナ
     */
    private DrawerStateListener drawerStateListener;

    /**
     * 複数のフラグメントからアクセスする可能性があるApplicationContextへの参照
     */
    private Context appContext;

    /**
     * 処理中プログレスのダイアログ
     */
    private ProgressDialog progressDialog;

    /**
     * 設定選択ダイアログ
     */
    DialogFragment selectSettingDialog;

    /**
     * 画面を構築し、ドロワーと初期表示のFragmentを準備します。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before firstBoot, because the base class fills mBootIntent during its onCreate
        // and firstBoot reads nothing else to find the widget.
        super.onCreate(savedInstanceState);

        // …一応直接参照を持っっておこうかな。
        appContext = getApplicationContext();

        // ContentViewを設定する
        setContentView(R.layout.setting_drawer_layout);
        // ドロワーの準備
        initDisplayDrawer(R.id.mainPane, 0, 0);

        // 初回設定を行う。
        firstBoot();
    }

    /**
     * ドロワーのトグル状態を同期します。
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the layout is restored, so the toggle's indicator matches whether the drawer
        // came back open or closed.
        drawerToggle.syncState();
    }

    /**
     * ドロワーの設定変更時の動作を設定します。
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration on so the toggle can refresh its indicator after a rotation
        // or similar change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * 初回起動時の処理を行います。
     */
    protected void firstBoot() {
        try {
            if (mBootIntent != null) {   // 何か渡されていれば (BootIntentとしてsuper.onCreate()で取得済み)
                // 渡された「ウィジェットのID」と「ウィジェットのプロバイダークラス名」を設定
                widgetId = mBootIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                // When the caller gave no provider name, the widget manager is asked for this id.
                // If it returns no info, for example for id 0 or a widget that has been removed,
                // MyOwnCalendarProvider is used as the default.
                widgetProvider = mBootIntent.getStringExtra(EXTRA_APPWIDGET_PROVIDER);
                if (widgetProvider == null) {
                    AppWidgetProviderInfo info = AppWidgetManager.getInstance(appContext)
                            .getAppWidgetInfo(widgetId);
                    if (info != null) {
                        widgetProvider = info.provider.getClassName();
                    } else {
                        widgetProvider = MyOwnCalendarProvider.class.getName();
                    }
                }
                //Alarmからの単独起動を準備
                if (widgetId == 0 && mBootIntent.hasExtra("intent.extra.alarm")) {
                    // Reached only when the intent had no usable widget id (0) but carries an
                    // alarm. The alarm's widget_id then becomes the id for this screen.
                    Alarm alarm = mBootIntent.getParcelableExtra("intent.extra.alarm");
                    if (alarm != null) {
                        widgetId = alarm.widget_id;
                    }

                    // ウィジェットIDのExtraが無い場合に追加する
                    if (widgetId != 0 && !mBootIntent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                        // Writes the id back into the boot intent, so the extras later copied into
                        // fragment arguments (here and in the subcategory click listener) contain
                        // it.
                        mBootIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    }
                }

                // widgetIdがあれば、この時点でPreferencesのインスタンスをセットアップ
                if (widgetId != 0) {
                    // The per-widget preferences are opened only when an id is known. With id 0,
                    // mWidgetPreferences is left as it was.
                    mWidgetPreferences = MultiPreferences.getSharedPreference(this.appContext, widgetId);

                    // PreferencesのIDが未設定の場合は、widgetIdを記録
                    if (mWidgetPreferences.getInt("widget_id", 0) == 0) {
                        // Stores the id only when the saved value is still 0, so later launches do
                        // not rewrite it. commit writes the change at once.
                        mWidgetPreferences.edit().putInt("widget_id", widgetId)
                                .commit();
                    }
                }
            } else {
                // Without a boot intent there is no widget to configure. Reload is switched back
                // on (widgetId is still 0 here) and the activity finishes.
                LogUtil.e("SettingFragmentActivity", "BootIntent is null!");   // 起動パラメータがない場合は、おかしい
                // リロードの封印を解除しておく。
                PreferenceControl.setEnableReload(widgetId, true);
                finish();
            }

            // 設定メインページとして適切なFragmentを表示しておきます。
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            Bundle args;
            if (mBootIntent != null) {
                // Copies every boot extra (widget id, provider, alarm) so the first fragment sees
                // the same values as the intent.
                args = new Bundle(mBootIntent.getExtras());
            } else {
                args = new Bundle();
            }
            // The click listener later replaces fragments in this same pane, so it relies on
            // firstBoot having set this id.
            mContentResId = R.id.contentPane;

            // まず表示するFragmentを設定する
            args.putInt("bundle_xml_id", R.xml.pref_frag_time);

            // Records the opening page view with the base class's tracker.
            sendViewToTracker("settings/index2pane");

            // Alarmの場合は、Alarm設定を開始。
            if (mBootIntent.hasExtra("intent.extra.alarm")) {
                // A launch from an alarm opens the alarm settings straight away; every other
                // launch opens the time settings. Both get args with bundle_xml_id set to the time
                // preferences XML.
                mFragment = new AlarmClockFragment();
            } else {
                mFragment = new SettingsFragmentTime();
            }

            mFragment.setArguments(args);
            // Tagged "list_fragment" and not put on the back stack, so this fragment is the bottom
            // of the screen.
            transaction.add(mContentResId, mFragment, "list_fragment").commit();
            // タイトルをセット
            this.getSupportActionBar().setDisplayShowTitleEnabled(true);
            this.getSupportActionBar().setTitle(R.string.title_activity_settings);
        } catch (Exception e) {
            // Any failure during setup is only logged, and the activity stays open with whatever
            // had been built by then.
            LogUtil.e("SettingFragmentActivity", "onCreate:", e);
        }
    }

    /**
     * ドロワーの状態が通知されるリスナーを設定します。
     */
    public void setDrawerListener(DrawerStateListener listener) {
        // Only one listener is kept, and a new one replaces the old. Null is allowed because the
        // toggle callbacks check for it.
        this.drawerStateListener = listener;
    }

    /**
     * ドロワーの状態が通知されるリスナーです。
     */
    public interface DrawerStateListener {
        /**
         * ドロワーが閉じられるときの処理を受け取る
         */
        void onDrawerClosed(View drawer);

        /**
         * ドロワーが開かれた時の処理を受け取る
         */
        void onDrawerOpened(View drawer);
    }

    /**
     * ドロワーを準備します。レイアウトに組み込まれていない場合は処理を行いません。
     *
     * @param mainLayout 内容表示パネルのID
     * @param openId     ドロワーを開くボタンの文字列リソースID
     * @param closeId    ドロワーを閉じるボタンの文字列リソースID
     * @return 処理を実行した場合は真。未定義の場合などで処理を行わなかった場合は偽。
     */
    public boolean initDisplayDrawer(final int mainLayout, final int openId, final int closeId) {
        // mainLayout must be the id of the DrawerLayout itself, not of a view inside it.
        drawerLayout = (DrawerLayout) findViewById(mainLayout);
        if (drawerLayout == null) {
            LogUtil.e("SettingFragmentActivity", "DrawerLayout not found in main layout");
            return false;
        }
        drawerLayout.setVerticalScrollBarEnabled(true);

        // onCreate passes 0 for both description string ids.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, openId, closeId) {
            @Override
            public void onDrawerClosed(View view) {
                // On close the listener is told before the toggle updates; on open it is told
                // after.
                if (drawerStateListener != null) {
                    drawerStateListener.onDrawerClosed(view);
                }
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                if (drawerStateListener != null) {
                    drawerStateListener.onDrawerOpened(view);
                }
            }

            @Override
            public void onDrawerSlide(View view, float v) {
                super.onDrawerSlide(view, v);
                // スライド時に、ドロワーを前面に移動させる。移動させないと隠れてしまう。
                drawerLayout.bringChildToFront(view);
                // Lays the drawer out again after the reorder, so the change takes effect during
                // the slide.
                drawerLayout.requestLayout();
            }
        };

        // Mainコンテンツへのシャドウ描画を有効にする。
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);

        // ActionBarDrawerToggle はリスナとして実装されているので、Drawerのリスナとしてセットする。
        drawerLayout.setDrawerListener(drawerToggle);

        // Drawerのフォーカスが移らないようにする
        drawerLayout.setFocusableInTouchMode(false);

        // アプリのアイコンをクリック可能にする
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Both fields were just assigned, so this returns true here; false comes only from the
        // early return above.
        return drawerLayout != null && drawerToggle != null;
    }

    /**
     * Drawerの利用を可能にするかを設定します。
     *
     * @param enable 使用することを示す真
     */
    public void setEnableDrawer(boolean enable) {
        // Does nothing when initDisplayDrawer did not find a DrawerLayout.
        if (!hasDrawer()) return;
        // Drawerを開くのを禁止する場合はドロワーを確実に閉じてから禁止する。
        if (!enable) {
            drawerLayout.closeDrawers();
        }
        // When false, the click listener and onKeyDown stop closing the drawer, since both check
        // isDrawerIndicatorEnabled first.
        drawerToggle.setDrawerIndicatorEnabled(enable);
    }

    public void openDrawer() {
        // Needs initDisplayDrawer to have found the layout, because drawerLayout is used without a
        // check.
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * ドロワーが有効に保持されているかを取得します。
     */
    public boolean hasDrawer() {
        // True only when initDisplayDrawer got past its layout lookup and created the toggle.
        return (drawerLayout != null && drawerToggle != null);
    }

    /**
     * 指定されたViewのドロワーが開いているかを判断します。
     *
     * @param v 確認対象のView
     * @return ドロワーが開いていれば真を返します。
     */
    public boolean isDrawerOpened(View v) {
        if (v == null) return false;
        drawerLayout.isDrawerOpen(Gravity.LEFT);
        // The result depends only on whether v is an open drawer child of the layout; a null v
        // gives false above.
        return drawerLayout.isDrawerOpen(v);
    }

    /**
     * 設定項目をクリックした際の処理を実行し、ウィジェット設定項目のサブカテゴリを表示します。
     */
    protected Preference.OnPreferenceClickListener mClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public final boolean onPreferenceClick(Preference preference) {
            // Each subcategory key maps to a new fragment instance, so state held by the fragment
            // being replaced is not reused.
            final String key = preference.getKey();    // 選択された項目のキーに応じて内容表示を切り替える
            if (key.equals("subcategory_time")) {
                mFragment = new SettingsFragmentTime();
            } else if (key.equals("subcategory_date")) {
                mFragment = new SettingsFragmentDate();
            } else if (key.equals("subcategory_overlay")) {
                mFragment = new SettingsFragmentOverlay();
            } else if (key.equals("subcategory_analog")) {
                mFragment = new SettingsFragmentAnalog();
            } else if (key.equals("subcategory_appearance")) {
                mFragment = new SettingsFragmentAppearance();
            } else if (key.equals("subcategory_general")) {
                mFragment = new SettingsFragmentGeneral();
            } else if (key.equals("subcategory_applauncher")) {
                mFragment = new SettingsFragmentLauncher();
            } else if (key.equals("subcategory_functions")) {
                mFragment = new SettingsFragmentScreenFilter();
            } else if (key.equals("subcategory_alarm")) {
                mFragment = new AlarmClockFragment();
            } else {
                // Unknown keys leave mFragment and the pane unchanged and return false, so the
                // click is not consumed.
                LogUtil.w("SettingFragmentActivity", "not implement for key:" + preference.getKey());
                return false;
            }

            // Sends one page view per subcategory, using the preference key as the path.
            sendViewToTracker("settings/" + key);

            // intentの内容をFragmentの引数として渡す
            mFragment.setArguments(mBootIntent.getExtras());
            // The new fragment gets the raw boot extras, not the copy with bundle_xml_id that
            // firstBoot built.
            final FragmentTransaction transaction = SettingFragmentActivity.this.getSupportFragmentManager().beginTransaction(); // サポートライブラリからFragmentManagerを取得
            // Animations are given in the order enter, exit, pop-enter, pop-exit.
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);
            // Replaces whatever is in the pane and adds nothing to the back stack, so the back key
            // does not return to the previous subcategory.
            transaction.replace(mContentResId, mFragment, "submenu_fragment");  // 項目表示領域を選択内容のFragmentで書き換える
            transaction.commit();           // FragmentTransactionを行う

            // ドロワーが表示中の場合はドロワーを閉じる
            if (drawerToggle.isDrawerIndicatorEnabled()
                    && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                // Closes the drawer only when it is in use and open, so picking a subcategory
                // returns the user to the content.
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            return true;
        }
    };

    /**
     * サブカテゴリ設定項目をクリックしたときの動作を提供します。
     */
    public Preference.OnPreferenceClickListener getSubcategoryClickListener() {
        // Fragments get the click listener through this method, so every subcategory list switches
        // content the same way.
        return this.mClickListener;
    }

    /**
     * 画面が見えなくなった時に、結果待ちでなければActivityを終了します。
     */
    @Override
    public void onStop() {
        super.onStop();
        // isWaitingResult comes from the base class. When it is false, leaving the screen ends the
        // activity, so the next launch starts again from firstBoot.
        if (!isWaitingResult()) finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     * アクションバーをセットアップします。
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_action_provider, menu);

        MenuItem shareItem = menu.findItem(R.id.menu_item_share_action_provider_action_bar);
        if (shareItem != null) {
            shareItem.setVisible(true);
        }

        // The share item must carry a ShareActionProvider; the history file lets it rank recently
        // used targets.
        ShareActionProvider shareActionProvider =
                (ShareActionProvider) MenuItemCompat.getActionProvider(
                        menu.findItem(R.id.menu_item_share_action_provider_action_bar));
        shareActionProvider.setShareHistoryFileName("share_history.xml");
        // The share intent is built once, when the menu is created, so it reflects the widget's
        // clock image as it was at that moment.
        shareActionProvider.setShareIntent(createShareIntent());

        MenuItem reload;
        reload = menu.findItem(R.id.menu_reload);    // ウィジェットリロードメニューボタン
        // The reload, store, feedback, cache-clear and exit items are all shown on every menu
        // creation.
        reload.setVisible(true);

        MenuItem playStore;
        playStore = menu.findItem(R.id.menu_playstore);    // プレイストアの遷移ボタン
        playStore.setVisible(true);

        MenuItem feedback;
        feedback = menu.findItem(R.id.menu_feedback);    // feedback mail button
        feedback.setVisible(true);

        MenuItem clear;
        clear = menu.findItem(R.id.menu_clear_cache);    // キャッシュクリアボタン
        clear.setVisible(true);

        MenuItem exit;
        exit = menu.findItem(R.id.menu_exit);            // 終了メニューボタン
        exit.setVisible(true);

        return true;
    }

    /**
     * Backキーが押された場合の処理を設定します。リスナが登録されていればそのリスナにBackキーの押下が通知されます。
     */
    @Override
    public void onBackPressed() {
        // The registered listener gets the first chance; returning true means it handled the back
        // press and the default is skipped.
        if (mOnBackListener == null || !mOnBackListener.onBackKeyPressed()) {
            super.onBackPressed(); // 登録したFragmentがある場合には一つ前の状態に戻る
        }
    }

    /**
     * 「戻る」ボタンの押下を捕捉し、ドロワーを閉じるか、BackStackが無ければActivityを終了します。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key first closes an open drawer and stops there.
            if (drawerToggle.isDrawerIndicatorEnabled()
                    && drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
                return true;
            }

            // With fewer than two back-stack entries, going back lands on the first screen, so the
            // home-as-up button is turned off.
            if (getSupportFragmentManager().getBackStackEntryCount() < 2) {
                setDisplayHomeAsUpEnabled(false);  // 最初の画面に戻る場合、ActionBarのホームボタンを無効にする
            }

            // Subcategory swaps are never put on the back stack, so unless a dialog transaction is
            // pending the count is 0 and back finishes the activity.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 起動時のIntentを返します。
     */
    @Override
    protected Intent createBootIntent() {
        // Rebuilds the launch intent from the resolved values. An id found through an alarm, or a
        // provider looked up from the widget manager, is kept.
        Intent newIntent = new Intent(this, SettingFragmentActivity.class);
        newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        newIntent.putExtra(EXTRA_APPWIDGET_PROVIDER, widgetProvider);
        return newIntent;
    }

    /**
     * アクションイベントの処理をする。
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.menu_reload:                     // ウィジェットのリロードが選択された場合は、再設定を送って再描画をする
                // Sends a reconfigure with the flag set to true to redraw this widget, then resets
                // its update interval.
                PreferenceControl.sendReconfigure(this, widgetId, widgetProvider, true);
                MyOwnCalendarProvider.resetInterval(appContext, widgetProvider, widgetId);
                break;
            case R.id.menu_playstore:  // Play Storeを開く
                try {
                    // Tries the store app's URI first and falls back to the web page when no app
                    // can handle market links.
                    startActivity(new Intent(Intent.ACTION_VIEW, MARKET_URI));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, STORE_URI));
                }
                break;
            case R.id.menu_feedback:  // フィードバックが押された場合は、開発者の連絡用メールを起動する
                try {
                    // Opens a mail app on the feedback address; when no app can handle it, the
                    // failure is only logged.
                    Intent feedBack = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:feedback@mail.example"));
                    startActivity(feedBack);
                } catch (ActivityNotFoundException e) {
                    LogUtil.e("SettingFragmentActivity", "on feedback:", e);
                }
                break;
            case R.id.menu_clear_cache:
                // Passes the set of font files reported as in use, together with the font
                // directory, to the background cache-clear task.
                Set<File> fonts = PreferenceControl.getUsingFontFileSet();
                new DLFontSelectorFragment.ClearFontCacheTask(this, SettingsFragmentAppearance.getFontDir(this)).execute(fonts);
                break;
            case R.id.menu_exit:                       // 終了メニューでは、リロードを許可して終了する
                // Exit returns RESULT_OK and switches reload back on before finishing, so the
                // widget can redraw afterwards.
                setResult(RESULT_OK);
                PreferenceControl.setEnableReload(widgetId, true);
                finish();
                break;
            default:
                // Other items, such as the app icon, go to the drawer toggle first. If it does not
                // take them, the default handling decides the return value.
                if (drawerToggle.onOptionsItemSelected(item)) {
                    consumed = true;
                    break;
                }
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }


    /**
     * ShareAction用の文字列または画像の共有Intentを構築します。
     */
    private Intent createShareIntent() {
        String shareText = "";
        // The text is the widget's date-time string, the hash tag and the store URL. It stays
        // empty when no view control exists for this id.
        WidgetViewControl control = MyOwnCalendarProvider.getWidgetViewControl(widgetId);
        if (control != null) {
            shareText = control.calendar.getDateTimeString() + " " + HASH_TAG + "\n" + STORE_URL_STRING;
        }

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");

        try {
            // When the clock PNG exists, the type becomes image/png and the file is attached.
            // EXTRA_TEXT is kept, so targets that read it still get the text.
            control = MyOwnCalendarProvider.getWidgetViewControl(widgetId);
            if (control != null) {
                final File imageFile = control.getClockPngFile();
                if (imageFile != null && imageFile.exists())  {
                    shareIntent.setType("image/png");
                    // Grants read access to receivers so they can open the attached file URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
                } else {
                    LogUtil.w("SettingFragmentActivity", "create Share text intent");
                }
            }
        } catch (Exception e) {
            // A failure while attaching the image is only logged; the text-only intent is still
            // returned.
            LogUtil.e("SettingFragmentActivity", "createShareBitmapIntent:", e);
        }
        return shareIntent;
    }

    /**
     * 他のウィジェットの設定をこのウィジェットへコピーします。
     *
     * @param sourceWidgetId      コピー元のWidget ID
     */
    public void copySettingFrom(int sourceWidgetId) {
        // When called from CopySettingTask this runs on the worker thread; the onSettingChanged
        // call at the end goes to the UI thread. A source id of 0 means no widget was chosen and
        // nothing is copied.
        if (sourceWidgetId == 0) {
            LogUtil.w("SettingFragmentActivity", "dist_id is 0 or negative : " + sourceWidgetId + " on widgetId:" + widgetId);
            return;
        }

        // With a live view control, the control copies the settings. Otherwise the preferences and
        // the background image temp file are copied directly from the source id to this id.
        WidgetViewControl control = MyOwnCalendarProvider.getWidgetViewControl(widgetId);
        if (control != null) {
            control.copySettingFrom(sourceWidgetId);
        } else {
            // Controlができていない場合は、Preferencesを直接コピーする
            MultiPreferences.copySharedPreference(this, sourceWidgetId, widgetId);
            if (!BackgroundImageSettingPreference.copyTempFile(this, sourceWidgetId, widgetId)) {
            }
        }

        if (mFragment != null && mFragment instanceof SettingsFragmentBase) {
            final SettingsFragmentBase fragment = (SettingsFragmentBase) mFragment;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.onSettingChanged();
                }
            });
        }
    }

    @Override
    public int getWidgetId() {
        // Fragments and the base class read the widget being configured through this method.
        return widgetId;
    }

    /**
     * 他の設定のコピーをするかどうかのダイアログを表示します。
     */
    public void showSelectSettingDialog() {
        FragmentTransaction transData = getSupportFragmentManager().beginTransaction();
        // Removes any earlier copy of the dialog in the same transaction, so only one instance
        // with this tag exists.
        Fragment fragOld = getSupportFragmentManager().findFragmentByTag("select_setting_dialog");
        if (fragOld != null) {
            transData.remove(fragOld);
        }
        // Putting the transaction on the back stack lets the back key close the dialog.
        transData.addToBackStack(null);

        // The dialog is made for this widget's id.
        selectSettingDialog = SelectSettingDialog.newInstance(widgetId);
        selectSettingDialog.show(transData, "select_setting_dialog");
    }

    /**
     * 「他の設定を読み込む」のダイアログを受け取るリスナ
     */
    SelectSettingDialog.OkCancelListener settingDialogListener = new SelectSettingDialog.OkCancelListener() {
        @Override
        public void onDialogPositiveClick(int id) {
            // An id of 0 means nothing was chosen: no copy starts, and only the general page's
            // status is refreshed.
            if (id != 0) {
                // Indeterminate and not cancelable, so the user cannot act until
                // MSG_SETTING_COPIED closes it.
                progressDialog = ProgressDialog.show(SettingFragmentActivity.this,
                        null, getString(R.string.setting_now), true, false);
                // Reload stays off for this widget until messageHandler switches it back on after
                // the copy.
                PreferenceControl.setEnableReload(widgetId, false);

                // The copy runs off the UI thread, so the progress dialog keeps drawing while
                // preferences and files are written.
                new CopySettingTask().execute(id);
            }

            // フラグメントを更新
            if (mFragment != null && SettingsFragmentGeneral.class.isInstance(mFragment)) {
                ((SettingsFragmentGeneral) mFragment).updateSettingStatus();
            }
        }

        // Cancel copies nothing; it only refreshes the status shown on the general page, when that
        // page is current.
        @Override
        public void onDialogNegativeClick(int id) {
            // フラグメントを更新
            if (mFragment != null && SettingsFragmentGeneral.class.isInstance(mFragment)) {
                ((SettingsFragmentGeneral) mFragment).updateSettingStatus();
            }
        }
    };

    /**
     * ウィジェット選択ダイアログのリスナ
     */
    SelectSettingDialog.OkCancelListener widgetDialogListener = new SelectSettingDialog.OkCancelListener() {
        @Override
        public void onDialogPositiveClick(int id) {
            // Fragmentに選択されたIDを渡す
            if (id > 0 && mFragment instanceof SettingsFragmentScreenFilter) {
                ((SettingsFragmentScreenFilter) mFragment).setTargetWidgetId(id);
            }
        }

        @Override
        public void onDialogNegativeClick(int id) {
        }
    };

    /**
     * Fragmentに渡す、選択ダイアログリスナーのインスタンスを返します。
     */
    public SelectSettingDialog.OkCancelListener getSelectSettingDialogListener() {
        // Fragments pass this listener to the select dialog so the copy flow above runs.
        return settingDialogListener;
    }

    /**
     * Widget選択ダイアログリスナーを返します。
     */
    public SelectSettingDialog.OkCancelListener getSelectWidgetDialogListener() {
        // The screen filter page uses this listener to receive the widget id the user picked.
        return widgetDialogListener;
    }

    /**
     * 処理中ProgressDialogを表示します。
     */
    public void showProgressDialog() {
        // Like the copy dialog, this is indeterminate and not cancelable. It closes only through
        // dismissProgressDialog, directly or by message.
        progressDialog = ProgressDialog.show(SettingFragmentActivity.this,
                null, getString(R.string.now_loading), true, false);
    }

    /**
     * 処理中ProgressDialogと設定選択ダイアログを閉じます。
     */
    public void dismissSelectSettingDialogIfShown() {
        // The progress dialog is closed first, so it goes even if closing the select dialog
        // throws.
        dismissProgressDialog();
        try {
            if (selectSettingDialog != null) {
                selectSettingDialog.dismiss();
                selectSettingDialog = null;
            }
            FragmentTransaction transData = getSupportFragmentManager().beginTransaction();    // サポートライブラリからFragmentManagerを取得
            Fragment frag = getSupportFragmentManager().findFragmentByTag("select_setting_dialog");
            if (frag != null) {
                transData.remove(frag);
            }
        } catch (Exception e) {
            LogUtil.w("SettingFragmentActivity", "dismissSelectSettingDialgoIfShown", e);
        }
    }

    /**
     * ProgressDialogを非表示にするメッセージを送ります。
     */
    public void throwDismissProgressDialogMessage() {
        // Goes through messageHandler, so the dialog is closed on the thread that created the
        // handler, whichever thread calls this.
        messageHandler.sendEmptyMessage(MSG_DISMISS_PROGRESS);
    }

    /**
     * 処理中ProgressDialogを非表示にします。
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                // Clearing the field makes later calls do nothing until a new dialog is shown.
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            LogUtil.w("SettingFragmentActivity", "dismissProgressDialogIfShown", e);
        }
    }

    /**
     * ほかの設定をコピーする処理をするBG処理タスク
     */
    final class CopySettingTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            // A missing argument or an id of 0 skips the copy, but onPostExecute still sends
            // MSG_SETTING_COPIED.
            if (params.length > 0 && params[0] != 0) {
                int id = params[0].intValue();
                copySettingFrom(id);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread; the message queues the finishing steps after
            // any events already pending.
            messageHandler.sendEmptyMessage(MSG_SETTING_COPIED);
        }
    }

    /**
     * 主に設定のコピーに使用するメッセージハンドラ
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Order matters: the dialog closes, reload is switched back on, and only then is a
                // reconfigure sent, so the widget redraws with the copied settings.
                case MSG_SETTING_COPIED:  // 再描画
                    dismissProgressDialog();
                    PreferenceControl.setEnableReload(widgetId, true);
                    PreferenceControl.sendReconfigure(SettingFragmentActivity.this,
                            widgetId, widgetProvider,
                            true);
                    break;
                case MSG_DISMISS_PROGRESS:
                    // Used by throwDismissProgressDialogMessage to close the progress dialog
                    // without touching reload.
                    dismissProgressDialog();
                    break;
            }
        }
    };


}
