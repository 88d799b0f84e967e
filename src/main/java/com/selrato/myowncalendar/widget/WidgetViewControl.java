/*
 * Manages one clock widget: it builds an off-screen view tree for the widget id held by
 * PreferenceControl, fills it with date and time text, renders it to a bitmap and publishes that
 * bitmap to the home screen through RemoteViews. The tree is one of three roots: standard digital,
 * analog, or a custom layout. bAnalogClock and the stored custom-clock flag choose the root, and
 * getView returns it. pref_control.widgetSize drives every size computed here. It also exports and
 * imports settings by hiding serialized preferences and background image bytes inside a PNG of the
 * clock, shows the view as a system overlay window, and flashes a fading preview. A typical order
 * is: construct or getInstance, then updateSetting to apply preferences and rebuild the layout,
 * then updateClock to render and publish. clockBitmap is assigned only by updateClock, so PNG
 * export and preview need at least one successful update first.
 */
package com.selrato.myowncalendar.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.selrato.common.ApiHelper;
import com.selrato.common.Utils;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.BitmapUtils;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.common.util.Widget;
import com.selrato.common.widget.AnalogClock;
import com.selrato.common.widget.CustomTextView;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingFragmentActivity;
import com.selrato.myowncalendar.date.CustomCalendar;
import com.selrato.myowncalendar.preference.CustomLayoutHandler;
import com.selrato.myowncalendar.preference.CustomPreferenceControl;
import com.selrato.myowncalendar.preference.PreferenceControl;
import com.selrato.myowncalendar.preference.SettingsFragmentGeneral;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 1つのWidgetViewの管理構成データ
 *  このクラスを通したRemoteViewの更新
 */
public class WidgetViewControl {
    /**
     * Log tag used by every log call in this class and in PreviewOverlay.
     */
    private static final String TAG = "WidgetViewControl";
    /**
     * Used only as the prefix of the fallback PNG file name in buildPngFileName.
     */
    private static final String PACKAGE_NAME = "com.selrato.myowncalendar";
    /** 設定データと背景データの区切り */
    private static final String BGDATA_SEPARATER = "--&&BGDATA&&--";
    /** png内に埋め込む設定データの区切り */
    private static final String MOCLDATA_SEPARATER = "--&&MOCLDATA&&--";
    /** コンテキスト */
    private Context context;
    /** 壁紙用ウィジットID */
    public static final int WALLPAPER_WIDGET_ID = 0x7fffffff;
    /** オーバーレイパーミッション付与relquest code */
    public static final int OVERLAY_PERMISSION = 3001;
    /** RemoteViews */
    public RemoteViews remote_view;
    /** カレンダー */
    public CustomCalendar calendar;
    /** プリファレンスコントローラ */
    private PreferenceControl pref_control;

    /** 標準表示 */
    private FrameLayout standardView;
    /** アナログ表示 */
    private FrameLayout analogView;

    /**
     * Root of the custom layout, inflated once in buildCustomView from clock_parts_common.
     * Whichever of setupLayout or buildCustomView creates a root also nulls the other roots it
     * replaces.
     */
    private FrameLayout customView;

    /**
     * Font applied to every text part and to the analog clock. It stays Typeface.DEFAULT until
     * updateSetting reads the font preference.
     */
    private Typeface typeface;

    /**
     * Carries the current typeface and is handed to the custom layout handler in updateSetting, so
     * its text measuring uses the same font as the views.
     */
    private Paint textPaint;

    /** クラス名 */
    private String widgetClass;

    /**
     * Created in the constructor. Its field initializers load animations from the outer context,
     * so the context must already be assigned.
     */
    private PreviewOverlay previewOverlay;
    /**
     * Invoked at the end of every updateClock call, including calls where rendering or publishing
     * failed.
     */
    OnAfterUpdateListener afterUpdateListener;

    /** アナログ表示のディテールオプション:文字盤の描画スタイル */
    private boolean dialDraw = false;

    /** アナログ表示のディテールオプション:時刻間の区切り */
    private boolean effectHour = false;

    /** アナログ表示のディテールオプション:文字盤の有無 */
    private boolean showDial = true;

    /** 文字盤タイプ*/
    private int dialType = 0;

    /** 表示用時計bitmap画像(Widget向け) */
    private Bitmap clockBitmap = null;

    /**
     * Background image created lazily by applyTextStyles from the preferences. updateSetting
     * recycles it through clearBackgroundBitmap just before applyTextStyles, so every settings
     * update regenerates it.
     */
    private Bitmap backgroundBitmap = null;

    /** アナログ時計かどうか */
    private boolean bAnalogClock = false;
    /**
     * Whether the date line is shown. It also shrinks the digital time area to 75% of the widget
     * height in getTimeRectSize.
     */
    private boolean bShowDate = true;
    public static final int MAX_FILENAME_LENGTH = 512;
    /**
     * Attaches launch shortcuts to each fresh RemoteViews in setupRemoteView.
     */
    private AppLauncher appLauncher;
    /**
     * Set by the analog branch of setupLayout: true when the date sits above the clock, false when
     * it sits beside it. setupTextAndSize uses false to pick the line-broken date string.
     */
    private boolean verticalLayout = true;
    /**
     * Created on demand in setupLayout when the custom-clock preference is on, and nulled when the
     * standard or analog layout is built.
     */
    private CustomLayoutHandler customLayout;
    /**
     * Pixel area reserved for the analog date text, computed in setupLayout. It is null for the
     * standard layout. When set, it overrides getDateRectSize for the analog date view.
     */
    private Point textViewSize;
    /**
     * Display density scale used to turn dp margins into pixels. For example, 7 * density is 14 px
     * at density 2.
     */
    private float density;

    /**
     * ウィジットとして利用するための初期化
     * @param context
     * @param widgetId
     */
    public WidgetViewControl(Context context, int widgetId, Point widgetSize, String className) {
        // Must be assigned before PreviewOverlay is created two lines below, because that class's
        // field initializers read this context.
        this.context = context;
        this.widgetClass = className;
        density = this.context.getResources().getDisplayMetrics().density;
        previewOverlay = new PreviewOverlay(context);

        // If anything here throws, the remaining fields stay null. getWidgetId then returns 0, and
        // setWidgetSize logs and returns without doing anything.
        try {
            textPaint = new Paint();
            typeface = Typeface.DEFAULT;
            textPaint.setTypeface(typeface);
            // PreferenceControl owns the widget id and widgetSize. Every size and preference read
            // in this class goes through it.
            pref_control = new PreferenceControl(context, widgetId, widgetSize);
            calendar = new CustomCalendar(context);
            appLauncher = new AppLauncher(this.context, 2, 2);
            PreferenceControl.initCommon(context);
            // Inflated eagerly so that getView has a root in standard mode before the first
            // setupLayout.
            standardView =
                (FrameLayout)LayoutInflater.from(getContext()).inflate(
                    R.layout.clock_parts, null);
            LogUtil.i(TAG, "<init> id:"+widgetId + ", class:" + widgetClass);
            // Depends on appLauncher and pref_control created above, so it must stay last in the
            // block.
            setupRemoteView();
        } catch (Exception e) {
            LogUtil.e(TAG, "<init> Error: " , e);
        }
    }
    /**
     * 表示用時計画像取得
     * @return
     */
    public synchronized Bitmap getClockBitmap() {
        // Returns the last bitmap stored by updateClock. It is null before the first successful
        // render and again after delete.
        return clockBitmap;
    }

    /**
     * Both PNG export methods write into the same temporary directory under this name, so a later
     * export overwrites an earlier one for the same setting name or widget.
     */
    private String buildPngFileName() {
        String settingName = pref_control.getSavedSettingName();
        // Without a saved setting name, the file is named after the package and widget id, e.g.
        // com.selrato.myowncalendar_12.png. Uri.encode keeps characters such as '/' in a setting
        // name from acting as path separators.
        if (settingName == null) settingName = PACKAGE_NAME +"_"+ this.getWidgetId() ;
        return Uri.encode(settingName ) + ".png";
    }

    /**
     * 時計bitmap画像を、pngファイル形式で、ファイル取得
     * @return
     * 時計png形式データ
     * 変換エラー時、null |
     */
    public synchronized File getClockPngFile() {
        File file = null;
        try {
            if (clockBitmap==null) {
                LogUtil.e(TAG, "getClockPngFile: can't get clockBitmap");
                return null;
            }
            // Compresses the plain clock image with no embedded settings. PNG is lossless, so
            // Bitmap.compress ignores the quality argument of 90.
            byte[] compressedData = BitmapUtils.compressToBytes(clockBitmap, Bitmap.CompressFormat.PNG, 90);
            if (compressedData!=null) {
                File pngFile = new File(Utils.getTemporaryDir(context), buildPngFileName());
                // The file is written through the content resolver using a file Uri. On any
                // exception the error is logged and null is returned.
                OutputStream output = context.getContentResolver().openOutputStream(Uri.fromFile(pngFile));
                output.write(compressedData);
                output.close();
                file = pngFile;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getClockPngFile:", e);
        }
        return file;

    }

    /**
     * 時計bitmap画像を(管理しているwidget設定付きで)、pngファイル形式で、
     * ファイル取得ここでの設定付きとは、BG設定とpref設定である。<br/>
     * また、中身にはwidget設定が埋め込まれる。
     * @return
     * 変換エラー時、null |
     */
    public synchronized File getClockPngFileWithPreference() {
        // Wraps getClockPngDataWithPreference and writes its bytes to the shared temporary file
        // name. It returns null when the data could not be built or written.
        File file = null;
        try {
            byte[] compressedData = getClockPngDataWithPreference();
            if (compressedData == null) {
                return null;
            }

            File pngFile = new File(Utils.getTemporaryDir(context), buildPngFileName());
            FileOutputStream stream = new FileOutputStream(pngFile);
            stream.write(compressedData);
            stream.close();
            file = pngFile;
        } catch (Exception e) {
            LogUtil.e(TAG, "getClockPngFileWithPreference:", e);
        }
        return file;
    }

    /**
     * 時計bitmap画像を(管理しているwidget設定付きで)、pngファイル形式で、
     * データとして取得。
     * ここでの設定付きとは、BG設定とpref設定である。<br/>
     * @return
     * 変換エラー時、null |
     */
    public synchronized byte[] getClockPngDataWithPreference() {
        // Builds an exportable PNG: the current clock image, with the widget's serialized
        // preferences and its optional background image hidden inside. loadSettingFromInput
        // reverses this.
        InputStream in = null;
        byte[] pngData = null;
        try {
            if (clockBitmap == null) {
                LogUtil.w(TAG,"can't get clock bitmap");
                return null;
            }
            // Serialized shared preferences of this widget id. Without them the export is
            // abandoned.
            byte[] prefData = MultiPreferences.getSerializeData(context,
                    getWidgetId());
            byte[] bgData = null;
            if (prefData == null) {
                LogUtil.w(TAG, "can't get pref data");
                return null;
            }

            // 背景画像ロード
            File bgFile = pref_control.getBackgroundImageFile();
            // The buffer is sized to the whole background file, with its length cast to int.
            if (bgFile != null) {
                bgData = new byte[(int) bgFile.length()];
            }

            // 現在の時計画像とBG画像と、preferenceデータをpngファイルにする。
            in = bgData != null ? new FileInputStream(bgFile):null;
            if (in != null) {
                in.read(bgData);
            }
            // The payload is the preference bytes, then BGDATA_SEPARATER, then the background
            // bytes. implantBuffer places the payload in the PNG output after MOCLDATA_SEPARATER.
            // On import, deimplantBuffer finds it by that same separator, and splitOnce on
            // BGDATA_SEPARATER separates the two parts again.
            pngData = BitmapUtils.implantBuffer(clockBitmap,
                    Bitmap.CompressFormat.PNG,
                    Utils.joinArrays(
                            prefData,
                            BGDATA_SEPARATER.getBytes(),
                            bgData),
                    90, true,
                    MOCLDATA_SEPARATER);

            // PNGバイナリ復元テスト
            final byte[] pngBytes = pngData;
            // When debug blocks run, the freshly built bytes go straight back through
            // loadSettingFromInput. That copies the preferences and background back into this same
            // widget.
            MyDebugUtils.runDebugBlock(new MyDebugUtils.DebugBlock() {
                @Override
                public void run() throws IOException {
                    InputStream testIn = new ByteArrayInputStream(pngBytes);
                    loadSettingFromInput(testIn, pngBytes.length);
                }
            });
            return pngData;
        } catch (Exception e) {
            LogUtil.e(TAG, "getClockPngDataWithPreference:", e);
        } finally {
            // Closes the background stream on every path, including the early returns and
            // exceptions above.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    LogUtil.e(TAG, "getClockPngDataWithPreference: on close", e);
                }
            }
        }
        return null;
    }

    /**
     * 外部データファイルを読み込み、時計設定を更新する
     * @param input データファイル（非同期は非対応）
     * @return
     * @throws IOException
     */
    public synchronized boolean loadSettingFromInput(File input) throws IOException {
        // Passes the file length so the stream overload can size its buffer. It returns false
        // without reading when the file is null, missing or unreadable.
        if (input != null && input.exists() && input.canRead()) {
            return loadSettingFromInput(new FileInputStream(input), input.length());

        }
        return false;

    }
    /**
     * 外部データストリームを読み込み、時計設定を更新する。<br>
     *
     * @param input
     *            設定データ形式
     * @param len
     *            設定ファイルサイズ
     * @return 成功時、true
     * @throws IOException
     */
    public synchronized boolean loadSettingFromInput(final InputStream input, long len) throws IOException {
        // Imports a PNG made by getClockPngDataWithPreference into this widget. Preferences are
        // replaced first. The background image is restored only if the imported preferences name a
        // background file.
        byte[] setting = null;
        final int id = getWidgetId();

        // Background読み込み
        setting = input==null? null : new byte[(int) len];
        boolean isSuccess = false;
        if (setting !=null) {
            input.read(setting);
            // Returns null when the PNG carries no payload after MOCLDATA_SEPARATER. In that case
            // isSuccess stays false.
            byte[] pngData = BitmapUtils.deimplantBuffer(setting, true, MOCLDATA_SEPARATER);
            if (pngData!=null) {
                // The call with false yields the preference part before BGDATA_SEPARATER. The
                // later call with true yields the background part after it.
                byte[] prefPart = Utils.splitOnce(pngData, BGDATA_SEPARATER.getBytes(), false);
                if (prefPart != null) {
                    // Writes the imported values into this widget id's preferences, leaving out
                    // the keys in NOT_COPY_KEYS, then switches pref_control to the result.
                    SharedPreferences pref = MultiPreferences.copyFromSerializeData(context,
                            id, prefPart, SettingsFragmentGeneral.NOT_COPY_KEYS);
                    if (pref != null) {
                        pref_control.setSharedPreference(pref);
                    }

                    // Read after the preferences are replaced, so the path comes from the imported
                    // settings, not the old ones.
                    File bgFile = pref_control.getBackgroundImageFile();
                    if (bgFile != null) {
                        // The preferences are already copied by now. A missing background part
                        // therefore returns false even though the settings have changed.
                        byte[] bgPart = Utils.splitOnce(pngData, BGDATA_SEPARATER.getBytes(), true);
                        if (bgPart == null) {
                            LogUtil.e(TAG, "bgdata must be exists but can't decode.");
                            return false;
                        }
                        FileOutputStream out = new FileOutputStream(bgFile);
                        out.write(bgPart);
                        out.close();
                    }
                    // Also reached when the imported settings have no background file; only the
                    // preference part is then used.
                    isSuccess = true;
                }
            }
        } else {
            LogUtil.e(TAG, "no Data found");
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 目的のウィジェットIDの情報を取得できるインスタンスを生成する。<br/>
     * サイズが保存されていない場合は、ウィジット情報から推定する。
     * @param context
     * @param targetWidgetId
     * @return
     */
    public static WidgetViewControl getInstance(Context context, int targetWidgetId) {
        // Size and provider class come from the widget's own preference file. The class defaults
        // to MyOwnCalendarProvider.
        int widgetWidth = MultiPreferences.getSharedPreference(context,targetWidgetId).getInt("pref_key_widget_size_w", 0);
        int widgetHeight = MultiPreferences.getSharedPreference(context,targetWidgetId).getInt("pref_key_widget_size_h", 0);
        String className = MultiPreferences.getSharedPreference(context,targetWidgetId).getString("pref_key_widget_class", MyOwnCalendarProvider.class.getName());
        // The product is zero when either saved dimension is missing, so a single missing value
        // triggers estimation from the AppWidgetProviderInfo.
        if (widgetWidth * widgetHeight == 0) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            AppWidgetProviderInfo info = appWidgetManager == null ? null :appWidgetManager.getAppWidgetInfo(targetWidgetId);
            Point widgetSize = info == null ? null : Widget.getAppWidgetPixelSize(info, context.getResources(),new Point(2,1));
            if (widgetSize != null) {
                LogUtil.i(TAG, "widgetSize:" + widgetSize);
                widgetWidth = widgetSize.x;
                widgetHeight = widgetSize.y;
            } else {
                // Used when neither a saved size nor provider info is available, giving a 160x160
                // widget.
                widgetWidth = widgetHeight = 160;
                LogUtil.e(TAG,"getInstance: size not set and not estimated");
            }
        } else {
            LogUtil.i(TAG, "getInstance: widget size:"+widgetWidth+","+widgetHeight);
        }
        return new WidgetViewControl(context, targetWidgetId, new Point(widgetWidth,widgetHeight), className);
    }

    public void setContext(Context context) {
        // A null context is ignored. A non-null one is also pushed into pref_control so preference
        // access uses the same context.
        if (context != null) {
            this.context = context;
            pref_control.setContext(context);
        }
    }


    /**
     * RemoteViewの更新
     */
    public synchronized void setupRemoteView() {
        // 古いViewを削除
        if (remote_view != null) {
            // Clears children added to the previous RemoteViews before it is replaced.
            remote_view.removeAllViews(R.id.WidgetView);
        }

        // 新しいViewを生成
        remote_view = new RemoteViews(context.getPackageName(),
                R.layout.my_own_calender_provider);
        appLauncher.setToRemoteView(remote_view,pref_control.getLaunchPackages(context), pref_control.widgetId, getClickIntent());
        // Using the widget id as the request code keeps one PendingIntent per widget. Intents that
        // differ only in extras would otherwise share a PendingIntent and carry the wrong widget
        // id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                pref_control.widgetId, getClickIntent(),0);
        remote_view.setOnClickPendingIntent(R.id.WidgetView, pendingIntent);
    }

    /**
     * widgetサイズを保存済みのものに戻す
     */
    public void restoreWidgetSize() {
        // Passing 0x0 with restore set reloads the stored size. The zero size is never persisted,
        // because the store condition below needs both dimensions above 10.
        setWidgetSize(0,0,true);
    }

    /**
     * RemoteViewでのwidgetサイズ設定
     * @param width        waidgetの横幅
     * @param height    waidgetの縦幅
     */
    public void setWidgetSize(int width, int height) {
        setWidgetSize(width, height, false, false);
    }

    public void setWidgetSize(int width, int height, boolean restore) {
        setWidgetSize(width, height, restore, false);
    }

    /**
     * RemoteViewでのwidgetサイズ設定を強制的に行う。
     * 変更をする場合はrestore=falseにする。
     * 変更後はDBに保存される。
     * @param width
     * @param height
     * @param restore
     * @param forceUpdate
     */
    public synchronized void setWidgetSize(int width, int height, boolean restore, boolean forceUpdate) {
        // Updates pref_control.widgetSize, persisting it when appropriate, then always rebuilds
        // the layout. forceUpdate is only forwarded to the custom layout build.
        try {
            if (pref_control == null){
                LogUtil.e(TAG,"setWidgetSize: error! null pref_control. init properly?");
                return;
            }
            // The first call seeds the size with the given values, so the comparisons below have a
            // Point to work with.
            if (pref_control.widgetSize == null) {
                pref_control.widgetSize = new Point(width, height);
            }

            // The restore path reloads the stored size and persists the given one only when the
            // stored size is unusable. For example, a stored 0x0 with a call of 200x100 stores
            // 200x100.
            if (restore) {
                pref_control.restoreWidgetSize();
                if ((pref_control.widgetSize.x < 10 || pref_control.widgetSize.y < 10)
                        && (width > 10 && height > 10)) {
                    pref_control.storeWidgetSize(width, height, widgetClass);
                }
            } else {
                // While the custom layout editor is open, the size changes only in memory and is
                // not persisted.
                if (customLayout!=null && customLayout.isInEditor()) {
                    //customLayoutとアプリ側のcontrolのサイズを更新する
                    pref_control.widgetSize.x = width;
                    pref_control.widgetSize.y = height;
                } else if (pref_control.widgetSize.x != width ||
                        pref_control.widgetSize.y != height) {
                    pref_control.storeWidgetSize(width, height, widgetClass);
                }
                // サイズが保存されていない
                if (pref_control.widgetSize.x < 10 || pref_control.widgetSize.y < 10) {
                    pref_control.restoreWidgetSize();
                }
            }

            setupLayout(forceUpdate);
        } catch (Exception e) {
            LogUtil.e(TAG,"setWidgetSize:" + e.getMessage(), e);
        }
    }

    /**
     * Viewのレイアウトをwidgetサイズにあわせて構成する
     *
     * @param forceUpdate
     *            custom layoutの構築時に渡すフラグ
     */
    private synchronized AnalogClock setupLayout(boolean forceUpdate) {
        // Rebuilds the view root for the current mode from pref_control.widgetSize. It returns the
        // analog clock view if there is one, with the detail options applied.
        AnalogClock clock = null;
        // オーバーレイ停止
        boolean isOverlayed = pref_control.isOverlayed();
        try {
            if (isOverlayed)
                stopOverlay();
            if (isCustomClock()) {
                if (customLayout == null) {
                    customLayout = new CustomLayoutHandler(context, this.getWidgetId());
                    LogUtil.d(TAG, "setupLayout:create new CustomLayoutHandler id:"+ getWidgetId() + ", address:"+customLayout);
                }
                // Builds or reuses customView at the widget size. In custom mode the analog clock
                // is then looked up by tag rather than by id.
                FrameLayout layout = buildCustomView(pref_control.widgetSize.x,pref_control.widgetSize.y, forceUpdate);
                if (layout==null) {
                    LogUtil.e(TAG, "layout is null!!");
                    return null;
                }
                clock = (AnalogClock)layout.findViewWithTag("custom_show_analog");
            } else if (!bAnalogClock) {
                // Standard mode inflates a new standardView on every call and drops the other
                // roots and the analog text area.
                customLayout = null;
                standardView = (FrameLayout)LayoutInflater.from(getContext()).inflate(
                        R.layout.clock_parts, null);
                analogView = null;
                customView = null;
                textViewSize = null;
            } else {
                customLayout = null;
                // Analog mode inflates a new analogView, then arranges the date text either beside
                // or above the clock depending on the widget's shape.
                analogView = (FrameLayout) LayoutInflater.from(getContext())
                        .inflate(R.layout.clock_parts_analog, null);
                standardView = null;
                customView = null;
                LinearLayout clockLayout = (LinearLayout)analogView.findViewById(R.id.ClockLayout);
                clock = (AnalogClock) clockLayout.findViewById(R.id.AnalogClockParts);
                TextView textParts = (TextView) clockLayout.findViewById(R.id.DateTextParts);
                // 文字と時計のレイアウト順を変える。
                LinearLayout.LayoutParams textParam = (LinearLayout.LayoutParams)textParts.getLayoutParams();
                LinearLayout.LayoutParams clockParam = (LinearLayout.LayoutParams)clock.getLayoutParams();
                int clockWidth = pref_control.widgetSize.x;
                int clockHeight = pref_control.widgetSize.y;
                int textGravity;
                int clockGravity;
                int leftMargin;

                // Side by side is chosen when the width exceeds the height by more than about 11%.
                // For example, 320x160 at density 2: 288 > 160 gives a horizontal layout, and the
                // text area becomes max(14, 160 + 20) x 160 = 180x160.
                if (clockWidth * 0.9 > clockHeight) {
                    // 横長: 文字を時計の横に並べる
                    clockLayout.setOrientation(LinearLayout.HORIZONTAL);
                    textGravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
                    clockGravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
                    verticalLayout = false;
                    textViewSize = new Point(
                        Math.max((int)(7*density), Math.abs(clockWidth - clockHeight) + (int)(10*density)),
                            clockHeight);

                    leftMargin = 30;
                } else {
                    // 縦長: 文字を時計の上に並べる
                    clockLayout.setOrientation(LinearLayout.VERTICAL);
                    textGravity = Gravity.CENTER_HORIZONTAL| Gravity.TOP;
                    clockGravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
                    leftMargin = 0;
                    verticalLayout = true;
                    // clockは正方形とみなしBGも正方形に保つ。
                    if (Math.abs(clockWidth - clockHeight) < 7 * density ) {
                        // 差表示ギリギリの場合はよせる。
                        textViewSize = new Point(clockWidth,
                                Math.max((int)(clockHeight* 0.1f), (int)(7* density)));
                    } else {
                        textViewSize = new Point(clockWidth,Math.abs(clockWidth - clockHeight));
                    }
                }

                textParts.setGravity(textGravity);
                // The LinearLayout itself takes the text gravity, and the clock child gets its own
                // gravity through clockParam below.
                clockLayout.setGravity(textGravity);
                if (textParam != null) {
                    textParam.gravity = textGravity;
                    textParam.setMargins(leftMargin, 0, 0, 0);
                    textParts.setLayoutParams(textParam);
                }
                if (clockParam != null) {
                    clockParam.gravity = clockGravity;
                    clock.setLayoutParams(clockParam);
                }
            }
            // The detail options are applied to whichever clock was found, whether analog or
            // custom analog.
            if (clock != null) {
                clock.setDialDraw(dialDraw);
                clock.setShowDial(showDial);
                clock.setEffectHour(effectHour);
                clock.setDialType(dialType);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "setupLayout: ", e);
            // On failure the clock found so far is returned and the overlay is not re-added.
            return clock;
        }

        // オーバーレイ再開
        if (isOverlayed) {
            try {
                startOverlay();
            } catch (Exception e) {
                LogUtil.e(TAG, "setupLayout: ", e);
            }
        }

        return clock;
    }

    /**
     * customlayout hadnlerを取得する。<br/>.
     *
     * 事前にwidgetサイズを設定するか、あるいはcustom layoutを選択すると、即時取得可能。
     * @return
     */
    public synchronized CustomLayoutHandler getCustomLayoutHandler() {
        return customLayout;
    }

    /**
     * View取得
     *
     * @return
     */
    public synchronized FrameLayout getView() {
        // The custom flag takes priority over bAnalogClock. The returned root can be null, for
        // example customView before buildCustomView has run. buildWidgetBitmap recovers from that
        // case.
        if (isCustomClock()) {
            return customView;
        } else {
            return bAnalogClock ? analogView : standardView;
        }

    }

    /**
     * ID取得
     *
     * @return
     */
    public synchronized int getWidgetId() {
        // Returns 0 when construction failed before pref_control was created.
        return pref_control == null? 0 : pref_control.widgetId;

    }

    /**
     * ウィジットのクラス名を取得
     * @return
     */
    public synchronized String getWidgetClass() {
        // Falls back to MyOwnCalendarProvider when no class name was given.
        return widgetClass == null? MyOwnCalendarProvider.class.getName():widgetClass;

    }

    /**
     * ウィジットのサイズ取得
     * @return
     */
    public synchronized Point getWidgetSize() {
        return pref_control == null? null : pref_control.widgetSize;
    }

    public synchronized boolean shouldShowPreviewOnChange(String key) {
        return pref_control.shouldShowPreviewOnChange(key);
    }
    /**
     * 現在の状態をプレビュー表示する。
     */
    public synchronized void showPreview() {
        // PreviewOverlay.show does nothing while the real overlay is active. Exceptions here are
        // only logged.
        try {
            previewOverlay.show();
        } catch (Exception e) {
                LogUtil.e(TAG, "showPreview:" , e);
        }
    }
    /**
     * オーバーレイ機能を開始する
     * @return
     */
    @SuppressLint("RtlHardcoded")
    public synchronized  boolean startOverlay() {
        try {
            // Refuses a second add while the overlay flag is already set.
            if (pref_control.isOverlayed())
                return false;
            WindowManager manager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            int width = pref_control.widgetSize.x;
            int height = pref_control.widgetSize.y;

            // A gravity of 0 means none was configured, so the window is pinned to the top-left
            // corner.
            int gravity = pref_control.getOverlayGravity();
            if (gravity == 0) gravity = Gravity.LEFT|Gravity.TOP;
            // The overlay window has the widget's pixel size. FLAG_WATCH_OUTSIDE_TOUCH is set as
            // its window flag.
            WindowManager.LayoutParams param = new WindowManager.LayoutParams(
                    width, height, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
            param.gravity = gravity;
            // Adds whichever root getView returns. The overlaid flag is set only after addView
            // succeeds, and it is reset to false on any exception.
            manager.addView(getView(), param);
            pref_control.setOverlayed(true);
            return true;
        } catch (Exception eOverlay) {
            LogUtil.e(TAG, "Error on StartOverlay", eOverlay);
            pref_control.setOverlayed(false);
        }
        return false;
    }

    /**
     * オーバーレイ機能を停止する。
     * 標準・アナログ・カスタムのいずれのビューも外すことを試み、
     * いずれかを外せればtrueを返す。
     * @return
     */
    public synchronized boolean stopOverlay() {
        // The attached root may be any of the three, so removal of each is attempted. removeView
        // on a null or unattached view throws, and that exception is ignored. The flag clears on
        // the first success. If nothing is removed, the flag stays set and false is returned.
        if (pref_control.isOverlayed()) {
            WindowManager manager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            boolean removed = false;
            try {
                // 標準時計のオーバレイを止める
                manager.removeView(standardView);
                pref_control.setOverlayed(false);
                removed = true;
            } catch (Exception e) {
            }
            try {
                // アナログ時計のオーバレイを止める
                manager.removeView(analogView);
                pref_control.setOverlayed(false);
                removed = true;
            } catch (Exception e2) {
            }
            try {
                manager.removeView(customView);
                pref_control.setOverlayed(false);
                removed = true;
            } catch (Exception e3) {
            }
            return removed;
        } else {
            // もともとオーバーレイはされていない。
            return true;
        }
    }

    public synchronized boolean resetOverlay() {
        // Acts only when the overlay setting is enabled. It stops the overlay if it is currently
        // shown, then starts it in finally, so the start runs even if stopping throws. With the
        // setting off it returns false without touching anything.
        if (pref_control.isOverlayedFromSetting()) {
            boolean result = false;
            try {
                if (pref_control.isOverlayed()) {
                    stopOverlay();
                }
            } catch (Exception e2) {
                // 停止に失敗しても再開を試みる
            } finally {
                result = startOverlay();
                if (result) {
                    pref_control.setOverlayed(true);
                }
            }
            return result;
        } else {
            // もともとオーバーレイはされていない。
            return false;
        }


    }

    /**
     * オーバーレイ機能の再起動をする。
     * @return
     */
    public synchronized boolean restartOverlay() {
        // Unlike resetOverlay, it does not check the overlay setting; it always attempts to start
        // the overlay.
        if (pref_control.isOverlayed()) {
            stopOverlay();
        }
        boolean result = this.startOverlay();
        if (result) {
            pref_control.setOverlayed(true);
        }
        return result;
    }

    /**
     * クリック時に呼び出されるIntentの生成
     *
     * @return クリック時のIntent
     */
    public Intent getClickIntent() {
        // Opens the settings screen for this widget. NEW_TASK is required because the intent is
        // launched from a widget PendingIntent rather than an activity, and CLEAR_TASK replaces
        // any existing settings task. The widget id and provider class extras identify the widget.
        Intent intent = new Intent(context, SettingFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pref_control.widgetId);
        intent.putExtra("appWidgetProvider", widgetClass);
        return intent;
    }

    /**
     * 文字系のスタイルを時計に適用。
     */
    private synchronized void applyTextStyles() {
        // Applies the font, colors and drop shadow to the text parts of the current root, then
        // rebuilds the background image. Custom roots are searched by tag, and parts that are
        // missing are skipped. The standard and analog roots are searched by id.
        String[] parts = null;
            FrameLayout target = getView();

        if (isCustomClock()) {
            for (String tag: CustomPreferenceControl.date_parts_tags) {
                CustomTextView text = (CustomTextView)target.findViewWithTag(tag);
                if (text!=null) {
                    text.setTypeface(typeface);
                    text.setTextColor(pref_control.getDateTextColor());
                    pref_control.setDropShadow(text);
                }
            }
        } else {
            // Both the standard and analog layouts contain DateTextParts, so this branch serves
            // both modes.
            CustomTextView dateText = (CustomTextView) target
                    .findViewById(R.id.DateTextParts);
            dateText.setTypeface(typeface);
            dateText.setTextColor(pref_control.getDateTextColor());
            pref_control.setDropShadow(dateText);
        }
        //アナログ、またはcustomでアナログ配置によって表示されるビューを取得
        if (bAnalogClock) {
            AnalogClock clock = (AnalogClock) (isCustomClock()?
                    target.findViewWithTag("custom_show_analog")
                    : target.findViewById(R.id.AnalogClockParts));

            if (clock != null) {
                // The analog clock is colored with the time text color, and the background color
                // is passed alongside.
                clock.setColor(pref_control.getTimeTextColor(), pref_control.getBackgroundColor());
                clock.setFont(typeface);
                clock.invalidate();
            }

            // A custom analog layout may also carry a suffix text, tagged custom_show_suffix,
            // which is styled like time text.
            if (isCustomClock()) {
                CustomTextView text = (CustomTextView) target.findViewWithTag("custom_show_suffix");
                if (text!=null) {
                    text.setTypeface(typeface);
                    text.setTextColor(pref_control.getTimeTextColor());
                    pref_control.setDropShadow(text);
                }
            }
        } else {
            if(isCustomClock()) {
                parts = CustomPreferenceControl.digital_clock_parts_tags;
                for (String tag: parts) {
                    CustomTextView text = (CustomTextView)target.findViewWithTag(tag);
                    if (text!=null) {
                        text.setTypeface(typeface);
                        text.setTextColor(pref_control.getTimeTextColor());
                        pref_control.setDropShadow(text);
                    }
                }

            } else {
                // 接頭 接尾 テキスト部分も同様に処理
                CustomTextView preText = (CustomTextView) target
                        .findViewById(R.id.PrefixTextParts);
                preText.setTypeface(typeface);
                preText.setTextColor(pref_control.getTimeTextColor());
                pref_control.setDropShadow(preText);
                CustomTextView postText = (CustomTextView) target
                        .findViewById(R.id.SuffixTextParts);
                postText.setTypeface(typeface);
                postText.setTextColor(pref_control.getTimeTextColor());
                pref_control.setDropShadow(postText);

                // 時刻部分
                CustomTextView timeText = (CustomTextView) target.findViewById(R.id.TimeTextParts);
                timeText.setTypeface(typeface);
                timeText.setTextColor(pref_control.getTimeTextColor());
                pref_control.setDropShadow(timeText);
            }
        }
        // 背景を更新
        ImageView background = (ImageView) target
                .findViewById(R.id.backgroundParts);
        if (backgroundBitmap == null) {
            backgroundBitmap = pref_control.createBackgroundBitmap(null);
        }
        // The previous drawable's bitmap is detached before it is recycled, so the view never
        // draws a recycled bitmap.
        BitmapDrawable oldbd = ((BitmapDrawable)background.getDrawable());
        if (oldbd != null) {
            // 画像解放のため、一度外す
            background.setImageDrawable(null);
            oldbd.getBitmap().recycle();
        }
        // With the aspect option on, FIT_CENTER keeps the image proportions inside the view.
        // Otherwise FIT_XY stretches it to fill.
        if (pref_control.getKeepBackgroundAspect()) {
            background.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            background.setScaleType(ImageView.ScaleType.FIT_XY);

        }
        background.setImageBitmap(backgroundBitmap);
    }

    /**
     * ウィジットの時計表示設定を読み込み、反映する。
     */
    public synchronized void restoreCalendarPreference() {
        pref_control.restorePreference(this);
    }
    /**
     * ウィジットの時計設定更新
     */
    public synchronized void updateSetting() {
        // The order matters. Stored settings are read first, and the calendar strings and font are
        // refreshed. setWidgetSize then rebuilds the layout for the current mode, which in custom
        // mode also creates customLayout. Finally styles and text are applied to the new root.
        try {
            // 設定項目をスクリーンごとに復活
            pref_control.restorePreference(this);

            calendar.updateDateTimeString();

            // Viewの長さを変更
            typeface = pref_control.getFontFace();
            textPaint.setTypeface(typeface);
            setWidgetSize(pref_control.widgetSize.x, pref_control.widgetSize.y);

            if (isCustomClock()) {
                // customLayout exists here because the setWidgetSize call above has run
                // setupLayout in custom mode.
                customLayout.setTextPaint(textPaint);
                // While the editor is open, layout preferences are not reloaded, so unsaved
                // positions in the editor are kept.
                if (!customLayout.isInEditor())
                    customLayout.restoreLayoutPreference(this);
            }

            // Viewに各項目の設定を適用
            clearBackgroundBitmap();
            applyTextStyles();
            setupTextAndSize(getView());

        } catch (Exception e) {
            LogUtil.e(TAG, "updateSetting: Error", e);
        }
    }

    /**
     * ウィジットの時刻表示を更新。
     */
    public synchronized void updateClock() {
        // Refreshes the time strings, renders the current root to a bitmap and pushes it to the
        // widget host. The new bitmap is kept as clockBitmap for export and preview.
        AppWidgetManager manager = null;
        Bitmap bitmap = null;
        try {
            calendar.updateDateTimeString();
            // A new RemoteViews per update keeps the bitmap action from piling up on the previous
            // instance.
            setupRemoteView();
            manager = AppWidgetManager.getInstance(context);
            if (manager != null) {
                try {
                    bitmap = buildWidgetBitmap();
                    if (bitmap != null) {
                        // Logs an approximate size in kB, computed as rowBytes * height / 1000.
                        // For example, a 400x200 ARGB_8888 bitmap has 1600 bytes per row, giving
                        // 1600 * 200 / 1000 = 320 kB.
                        LogUtil.i(TAG, "updateClock:bitmap size: "
                                + (bitmap.getRowBytes() * bitmap.getHeight() / 1000) + "kB by ("
                                + bitmap.getWidth() + "," + bitmap.getHeight() + ")");
                        // The bitmap reaches the image view by naming its setImageBitmap method,
                        // which is how RemoteViews applies it on the host side.
                        remote_view.setBitmap(R.id.WidgetViewTime, "setImageBitmap",
                                bitmap);
                    } else {
                        LogUtil.e(TAG, "updateClock: bitmap is null");
                    }
                    manager.updateAppWidget(pref_control.widgetId, remote_view);
                    // notifyAppWidgetViewDataChanged exists only from Honeycomb on, so older
                    // platforms skip it.
                    if(ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB)) {
                        manager.notifyAppWidgetViewDataChanged(getWidgetId(), R.id.WidgetViewTime);
                    }
                } catch (Exception e) {
                    String sizeInfo = "";
                    if (bitmap != null) {
                        sizeInfo = "bitmapSize:(" + bitmap.getWidth() + "," + bitmap.getHeight() + ")";
                    }
                    LogUtil.e(TAG, "Error on updateAppWidget:" + sizeInfo, e);
                }
            }

        } catch (Exception e) {
            LogUtil.e(TAG,
                    "error in updateClock : "
                            + (bitmap==null?"": (":size:"+bitmap.getWidth() +","+ bitmap.getHeight())),
                            e);
            LogUtil.e(TAG, "pref_control : " + pref_control + ", size:" + (pref_control!=null?pref_control.widgetSize:null));
        } finally {
            // clockBitmap is replaced only by a non-null render, so a failed update keeps the
            // previous image. The previous bitmap is not recycled here.
            if (bitmap != null) {
                clockBitmap = bitmap;
            }
        }

        // Runs after every update attempt, whether or not rendering or publishing succeeded.
        if(afterUpdateListener != null) {
            afterUpdateListener.onAfterUpdateSetting();
        }
    }

    /**
     * 設定更新後の追加動作をさせる。
     * @param afterUpdate
     */
    public void setOnAfterUpdateListener(OnAfterUpdateListener afterUpdate) {
        afterUpdateListener  =afterUpdate;
    }
    public interface OnAfterUpdateListener{
        /**
         * ウィジットの時刻表示を更新された際に追加動作をする。
         */
        public void onAfterUpdateSetting();
    }

    /**
     * 時刻表示領域サイズ取得
     * @return
     */
    private Point getTimeRectSize() {
        // Digital time area: the width is the widget width minus a 7 dp margin, scaled to 75% when
        // a suffix is present. The height is 75% of the widget height when the date is shown,
        // minus 10 dp. For example, 320x160 at density 2 with a suffix and the date shown gives
        // (306 * 0.75) x (120 - 20) = 229x100.
        LogUtil.i(TAG, "getTimeRectSize: density:"+ density);
        try  {
            float textWidthFactor = calendar.timeString[2]==null || calendar.timeString[2].length() == 0 ? 1f:0.75f;
            float textHeightFactor = bShowDate ? 0.75f : 1f;
            return new Point(
                (int)((pref_control.widgetSize.x - 7 * density)* textWidthFactor),
                (int)((pref_control.widgetSize.y * textHeightFactor) - 10 * density));
        } catch (Exception e) {
            LogUtil.e(TAG, "getTimeRectSize:", e);
            return null;
        }
    }

    /**
     * 日付表示領域取得
     * @return
     */
    private Point getDateRectSize() {
        // Date area: in analog mode the precomputed textViewSize is used, less 8 dp of height.
        // Otherwise it is a quarter of the widget height minus 6 dp (analog) or 4 dp (standard).
        // For example, standard mode at 320x160, density 2, gives 306x32.
        try  {
            if (bAnalogClock) {
                if (textViewSize != null) {
                    LogUtil.i(TAG, "getDateTextSize from size:" + textViewSize.toString());
                    return new Point(textViewSize.x, (int)(textViewSize.y - 8 * density));
                } else {
                    return new Point((int)(pref_control.widgetSize.x - 7*density), (int)((pref_control.widgetSize.y * 0.25f) - 6 * density));
                }
            } else {
                return new Point((int)(pref_control.widgetSize.x - 7 * density), (int)((pref_control.widgetSize.y * 0.25f) - 4 * density));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getDateRectSize:", e);
            return null;
        }
    }
    /**
     * キャッシュ済みのtext viewサイズ情報をクリアする
     */
    public synchronized void resetTextViewSize() {
        // Standard mode clears the cached sizes of all four text views, and analog mode only the
        // date view. Custom mode delegates to the handler.
        FrameLayout root = getView();
        if (isCustomClock()) {
            customLayout.resetTextSizes();
        } else {
            if (!this.bAnalogClock) {
                ((CustomTextView)root.findViewById(R.id.TimeTextParts)).resetPreTextSize();
                ((CustomTextView)root.findViewById(R.id.PrefixTextParts)).resetPreTextSize();
                ((CustomTextView)root.findViewById(R.id.SuffixTextParts)).resetPreTextSize();
            }
            ((CustomTextView)root.findViewById(R.id.DateTextParts)).resetPreTextSize();
        }
    }

    /**
     * CustomWidgetLayoutのviewに対する時刻表示内容更新をする。
     */
    public synchronized void buildCustomClockText() {
        // Creates the custom layout on demand if no handler exists yet, then has the handler fill
        // its views from the calendar. In analog mode the returned clock also gets the detail
        // options and the current time.
        try {
            if (customLayout == null) {
                setupLayout(false);
            }
            // 配置タグからテキスト対応付けする。
            if (customLayout != null) {
                AnalogClock clock = customLayout.buildCustomClock(this, calendar, bShowDate, false,true);
                if (bAnalogClock && clock != null && calendar != null) {
                    clock.setDialDraw(dialDraw);
                    clock.setShowDial(showDial);
                    clock.setEffectHour(effectHour);
                    clock.setDialType(dialType);
                    clock.updateTime(calendar.getTime());
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "buildCustomClockText:", e);
        }

    }

    /**
     * 渡されたレイアウトに日付と時間の文字列を設定する。
     * また、文字毎にTextViewのサイズを調整する。
     * @param target
     */
    private void setupTextAndSize(FrameLayout target) {

        // Fills the current root with text and sizes each text view to its area, then measures the
        // whole root at the widget size so it can be drawn to a bitmap. Custom roots are handed
        // entirely to buildCustomClockText.
        CustomTextView timeTextParts = null;
        CustomTextView prefixTextParts = null;
        CustomTextView suffixTextParts = null;
        AnalogClock clock = null;
        LogUtil.d(TAG,"setupTextAndSize: "+getWidgetId());
        try {
        // デジタル時計の時刻表示サイズを調整
        if (isCustomClock()) {
            buildCustomClockText();
        } else if (!bAnalogClock) {
            // サイズ表示用に文字列を更新
            Point size = getTimeRectSize();
            // Without a time area the method returns before the date text and the measure step.
            if (size == null) return;
            LogUtil.d(TAG,"setupTextAndSize: getTimeRectSize:"+size);

            // 時刻部分は広めに
            timeTextParts = (CustomTextView) target.findViewById(R.id.TimeTextParts);
            // timeString is used as prefix at index 0, main time at index 1 and suffix at index 2.
            timeTextParts.setText(calendar.timeString[1],
                    TextView.BufferType.NORMAL);
            timeTextParts.setSize(size);
            // 接頭辞接尾辞
            size.x = (int)(Math.max(0.25f * size.x, 4 * density));
            size.y = (int)Math.max(0.5f * size.y, 4 * density);

            prefixTextParts = (CustomTextView) target.findViewById(R.id.PrefixTextParts);
            String prefixString = calendar.timeString[0];
            prefixTextParts.setText(prefixString,
                    TextView.BufferType.NORMAL);
            // An empty prefix still gets its text set but keeps its previous size; the suffix
            // below is handled the same way.
            if (prefixString!=null && prefixString.length()>0) {
                prefixTextParts.setSize(size);
            }

            suffixTextParts = (CustomTextView) target.findViewById(R.id.SuffixTextParts);
            String suffixString = calendar.timeString[2];
            suffixTextParts.setText(suffixString,
                    TextView.BufferType.NORMAL);
            if (suffixString!=null && suffixString.length()>0) {
                suffixTextParts.setSize(size);
            }
        } else {
            clock = (AnalogClock) target.findViewById(R.id.AnalogClockParts);
            clock.setDialDraw(dialDraw);
            clock.setShowDial(showDial);
            clock.setEffectHour(effectHour);
            clock.setDialType(dialType);
            clock.updateTime(calendar.getTime());
        }

        // 日表示
        if (!isCustomClock()) {
            CustomTextView dateTextParts = (CustomTextView) target
                    .findViewById(R.id.DateTextParts);
            if (bShowDate) {
                // サイズ表示用に文字列を更新
                Point size = getDateRectSize();
                LogUtil.d(TAG,"setupTextAndSize: getDateRectSize:"+size);
                dateTextParts.setVisibility(View.VISIBLE);
                // 横並びのアナログの場合は2段の日付文字列を使う
                dateTextParts.setText(bAnalogClock && !verticalLayout ?
                        calendar.getDateStringWithBreaks():calendar.dateString,
                        TextView.BufferType.NORMAL);
                // Analog mode prefers the area reserved by setupLayout over the computed date
                // rectangle.
                if (bAnalogClock && textViewSize!=null) {
                    dateTextParts.setSize(textViewSize);
                } else {
                    dateTextParts.setSize(size);
                }
            } else {
                dateTextParts.setVisibility(View.GONE);
            }
        }

        if (clock != null) clock.invalidate();

        // measure方式
            Widget.measureView(target, pref_control.widgetSize);
            LogUtil.d(TAG,
                    String.format("setupTextAndSize:[%d,%d][%d,%d]", target.getLeft(),target.getTop(),target.getRight(),target.getBottom()));

        } catch (Exception e) {
            LogUtil.e(TAG, "setupTextAndSize:", e);
        }
    }

    /**
     * Providerで使うBitmapデータを生成する。
     * 生成が間に合わず、null返却の可能性あり。
     *
     * @return
     */
    private synchronized Bitmap buildWidgetBitmap() {
        // Renders the current root to a bitmap. It can return null if the view could not be built
        // or drawn.
        LogUtil.d(TAG,"buildWidgetBitmapFromXML: id:"+getWidgetId());
        Bitmap bitmap = null;
        try {
            FrameLayout target = getView();
            // If no root exists yet, one is built on the spot so that the render has a target.
            if (target == null) {
                // widget更新準備ができていない場合は強制的にviewを作っておく
                LogUtil.w(TAG,
                        "layout is null. try to recovery");
                setupLayout(false);
                target = getView();
            }
            setupTextAndSize(target);
            bitmap = Widget.createViewBitmap(
                    getView(), 0);
        } catch (Exception e) {
            LogUtil.e(TAG,"buildWBFXML:",e);
        }
        return bitmap;
    }

    synchronized public boolean isAnalog() {
        return this.bAnalogClock;
    }

    /**
     * On a real mode change, a custom root is dropped together with its stored analog flag, so
     * that buildCustomView inflates the other clock stub. The layout is then rebuilt and the
     * overlay reset. Setting the same mode again only assigns the flag.
     */
    synchronized public void setAnalog(boolean bAnalog) {
        AnalogClock clock = null;
        if (bAnalog != this.bAnalogClock) {
            if (isCustomClock()){
                // The custom root is about to be discarded, so any overlay showing it is removed
                // first.
                if (pref_control.isOverlayed()) stopOverlay();
                pref_control.setCustomAnalog(bAnalog);
                customView = null;
            }
            this.bAnalogClock = bAnalog;
            // Viewサイズ更新
            clock = setupLayout(false);
            resetOverlay();
        } else {
            this.bAnalogClock = bAnalog;
        }
        if (clock != null) {
            clock.invalidate();
        }
    }

    /**
     * ディテールオプション<br/>
     * 文字盤の描画スタイルを設定する。
     * @param dialDraw 文字盤の描画スタイル
     */
    public synchronized void setAnalogStyle(boolean dialDraw) {
        this.dialDraw = dialDraw;
    }
    /**
     * ディテールオプション<br/>
     * 時の強調表示を設定
     */
    public synchronized void setAnalogEffectHour(boolean effectHour) {
        this.effectHour = effectHour;
    }
    /**
     * ディテールオプション<br/>
     * 文字盤タイプを設定
     * @param type 文字盤タイプ
     */
    public synchronized void setAnalogDialType(int type) {
        this.dialType = type;
    }

    /**
     * ディテールオプション<br/>
     * 文字盤の表示有無
     * @param showDial 文字盤表示有無(trueなら表示する)
     */
    public synchronized void setShowAnalogDial(boolean showDial) {
        this.showDial = showDial;
    }

    synchronized public boolean isCustomClock() {
        // Read from the widget's preferences on every call rather than cached, so a setCustomClock
        // change is seen immediately.
        return MultiPreferences.getSharedPreference(context,this.getWidgetId())
                .getBoolean("pref_key_is_custom_clock", false);
    }

    synchronized public void setCustomClock(boolean custom) {
        // The write is committed synchronously but does not rebuild anything. The next
        // setWidgetSize or updateSetting builds the matching root.
        MultiPreferences.getSharedPreference(context,this.getWidgetId()).
            edit().putBoolean("pref_key_is_custom_clock", custom).commit();
    }

    synchronized public void setCustomLayoutHandler(CustomLayoutHandler customlayout) {
        customLayout = customlayout;
    }


    /**
     * CustomLayout Viewの生成・更新。<br/>
     * ウィジットのviewサイズをCustomLayoutHandlerに設定し、カスタム時計を構築する。
     *
     * @param width
     * @param height
     * @param afterRestore
     */
    private FrameLayout buildCustomView(int width, int height, boolean afterRestore) {
        // setupLayout creates the handler before calling here. The method returns null when custom
        // mode is off.
        MyDebugUtils.assertTrue(customLayout != null);
        try {
            if (!isCustomClock()) {
                return null;
            }
            // layoutは新規更新なので、設定からレイアウトを決める
            if (customView == null) {
                FrameLayout root = (FrameLayout) LayoutInflater.from(getContext())
                        .inflate(R.layout.clock_parts_common, null);
                customView = root;
                analogView = standardView = null;
                LogUtil.d(TAG, "buildCustomView:setup custom view:" + (bAnalogClock ?" analog":" digital"));
                ViewStub clockStub = (ViewStub) ((FrameLayout) root.findViewById(R.id.ClockPartsCommon)).findViewById(R.id.CommonClockStub);
                clockStub.setLayoutResource(bAnalogClock?R.layout.parts_analog:R.layout.parts_digital);
                clockStub.inflate();
            }
            // The canvas size must be set before buildCustomClock so that the parts are laid out
            // for the current widget size.
            customLayout.setCanvasSize(width, height);

            LogUtil.d(TAG, "buildCustomView done:"+ width+","+height);

            // 全体の大きさと位置を設定
            customLayout.buildCustomClock(this, calendar, bShowDate, afterRestore, false);
        } catch (Exception e) {
            LogUtil.e(TAG, "buildCustomView:", e);
        }
        return customView;
    }

    public void clearBackgroundBitmap() {
        // The recycled check avoids recycling the same bitmap twice. The field is cleared so
        // applyTextStyles creates a new one.
        if (backgroundBitmap !=null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }

    /**
     * Full removal: it also deletes the preferences and runs the provider's deletion steps.
     */
    public synchronized void delete() {
        delete(true, true);
    }

    public synchronized void delete(boolean deletePref) {
        delete(deletePref, true);
    }
    /**
     * @param deletePref
     * @param runWidgetProvider
     */
    public synchronized void delete(boolean deletePref, boolean runWidgetProvider) {
        // オーバーレイにされていた場合停止
        stopOverlay();

        if (runWidgetProvider) {
            // Rebuilds the same request code and intent as setupRemoteView to obtain the matching
            // PendingIntent, then cancels it.
            PendingIntent pending = PendingIntent.getActivity(context, pref_control.widgetId,
                    getClickIntent(), 0);
            if (pending != null) {
                pending.cancel();
            }
            MyOwnCalendarProvider.deletedProcess(context, widgetClass, getWidgetId());
        }

        // 設定削除
        if (deletePref) {
            pref_control.deleteAllPreferences();
        }
        // Detaches and recycles the background bitmap of the current root, skipping one that is
        // already recycled.
        View target = getView();
        if (target!=null) {
            ImageView background = (ImageView) target
                    .findViewById(R.id.backgroundParts);
            BitmapDrawable oldbd = ((BitmapDrawable)background.getDrawable());
            if (oldbd != null) {
                // 画像解放のため、一度外す
                background.setImageDrawable(null);
                Bitmap oldBitmap = oldbd.getBitmap();
                if (oldBitmap != null && !oldBitmap.isRecycled()) {
                    oldBitmap.recycle();
                }
            }
        }

        // After this, getClockBitmap returns null until the next updateClock.
        if (clockBitmap != null) {
            clockBitmap.recycle();
            clockBitmap = null;
        }

    }


    public Context getContext() {
        return context;
    }

    public void setShowDate(boolean show) {
        this.bShowDate = show;
    }

    public void referenceSettingTo(int sourceWidgetId) {
        pref_control.setReference(sourceWidgetId);
    }

    public synchronized void copySettingFrom(int sourceWidgetId) {
        pref_control.copyPreferences(sourceWidgetId);
    }

    public synchronized void releaseReference() {
        pref_control.releaseReference();
    }

    /**
     * Produces one of four labels, such as "myownclock-custom-analog" or
     * "myownclock-standard-digital".
     */
    public String traceName() {
        StringBuilder builder = new StringBuilder();
        builder.append("myownclock-");
        if (isCustomClock()) {
            builder.append("custom-");
        } else {
            builder.append("standard-");
        }
        if (isAnalog()) {
            builder.append("analog");
        } else {
            builder.append("digital");
        }
        return builder.toString();
    }


    /**
     * Shows the latest clockBitmap centered at the top of the screen, fades it in, hides it after
     * 1.5 s with a fade-out, then removes the window once the fade has finished.
     */
    final class PreviewOverlay {
        FrameLayout container;
        ImageView imageView;
        public PreviewOverlay(Context context) {
            container = new FrameLayout(context);
            imageView = new ImageView(context);
            container.addView(imageView);
        }

        Animation fadeOutAnimation =
                AnimationUtils.loadAnimation(context, R.anim.fadeout);
        Animation fadeInAnimation =
                AnimationUtils.loadAnimation(context, R.anim.fadein);

        /**
         * Created during construction, so callbacks run on the looper of the thread that built
         * this control.
         */
        Handler handler = new Handler();
        /**
         * Hides the image, plays the fade-out, then schedules window removal after the fade
         * duration.
         */
        Runnable hideRunnable = new Runnable() {
            public void run() {
                imageView.setVisibility(View.INVISIBLE);
                imageView.startAnimation(fadeOutAnimation);
                fadeOutAnimation.reset();
                handler.postDelayed(dismissRunnable, fadeOutAnimation.getDuration());
            }
        };
        /**
         * Removal failures are ignored, since the container may not be attached. Visibility is
         * restored so that the next show starts visible.
         */
        Runnable dismissRunnable = new Runnable() {
            public void run() {
                try {
                    ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
                        .removeView(container);
                } catch (Exception e) {
                } finally {
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        };

        public boolean show() {
            try {
                // The preview is skipped while the real overlay is shown.
                if (pref_control.isOverlayed()) {
                    return false;
                }
                WindowManager manager = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                Point widgetSize = pref_control.widgetSize;
                int width, height;
                Display display = manager.getDefaultDisplay();
                // 縦横比に応じて画面の半分に収まるサイズにする
                if (((float)widgetSize.x / widgetSize.y) >= ((float)display.getWidth() / display.getHeight())) {
                    width = display.getWidth()/2;
                    height = (int)Math.floor((float)widgetSize.y*width/widgetSize.x);
                } else {
                    height = manager.getDefaultDisplay().getHeight()/2;
                    width = (int)Math.floor((float)widgetSize.x*height/widgetSize.y);
                }
                WindowManager.LayoutParams param = new WindowManager.LayoutParams(
                        width, height,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
                param.gravity = Gravity.CENTER|Gravity.TOP;
                // The window type given to the constructor is replaced here by TYPE_TOAST.
                param.type = WindowManager.LayoutParams.TYPE_TOAST;
                imageView.setImageBitmap(clockBitmap);
                try {
                    // A repeated show before dismissal finds the container still attached. addView
                    // then throws, and that is ignored while the animation below restarts.
                    manager.addView(container, param);
                } catch (Exception ex) {
                }

                // Removing the pending hide and dismiss callbacks restarts the 1.5 s timer on
                // every show.
                handler.removeCallbacks(hideRunnable);
                handler.removeCallbacks(dismissRunnable);
                fadeInAnimation.cancel();
                fadeOutAnimation.cancel();
                fadeInAnimation.reset();
                fadeOutAnimation.reset();
                imageView.setVisibility(View.VISIBLE);
                imageView.startAnimation(fadeInAnimation);
                handler.postDelayed(hideRunnable, 1500);
                return true;
            } catch (Exception eOverlay) {
                LogUtil.e(TAG, "Error on StartPreview", eOverlay);
            }
            return false;
        }
    }

}
