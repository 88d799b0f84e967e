/*
 * Stores and reads the settings of each clock widget, plus settings shared by all widgets, on top
 * of SharedPreferences obtained from MultiPreferences. An instance is bound to one widget id, and
 * restorePreference pushes that widget's values into a WidgetViewControl before
 * createBackgroundBitmap renders the background from them. Static methods work on the shared store
 * (opt-in flag, foreground service flag, saved setting names, font and ringtone lists, font use
 * counts), so initCommon or a constructor must run first. Other static helpers copy, delete and
 * check per-widget settings, and build intents that ask a provider to reconfigure or refresh a
 * widget.
 */
package com.selrato.myowncalendar.preference;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.provider.Settings;
import android.util.SparseArray;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selrato.common.data.MyArrayList;
import com.selrato.common.preference.BackgroundImageSettingPreference;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.DateTimeUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.common.util.Widget;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.date.CustomCalendar;
import com.selrato.myowncalendar.widget.WidgetViewControl;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PreferenceControl {
	public static final String PREFERENCE_VERSION_KEY = "init_preference_ver";
	/**
	 * Written under PREFERENCE_VERSION_KEY. isSuccessfullyInited treats any stored version below
	 * 2, or a missing key (read as 1), as the older initialisation scheme.
	 */
	public static final int INIT_PREFERENCE_VERSION = 2;

	/* analytics keys */
	public static final String ana_key_widget_class = "widgetClass";
	public static final String ana_key_widget_num = "widgetNum";

	/* preference keys */
	public static final String pref_key_using_web_fonts = "pref_key_using_web_fonts";				// フォントファイルの利用数　HashMap<String, Integer>
	public static final String pref_key_shared_from_id = "pref_key_shared_from_id";					// 参照設定値のID
	public static final String pref_key_widget_id = "widget_id";											// 前回起動時のID
	public static final String pref_key_widget_class = "pref_key_widget_class";							// 前回起動時のクラス
	public static final String pref_key_widget_size_w = "pref_key_widget_size_w";						// 前回起動時の幅
	public static final String pref_key_widget_size_h = "pref_key_widget_size_h";						// 前回起動時の縦幅
	/**
	 * Read in seconds and turned into milliseconds wrapped at 365 days by
	 * restoreCalendarPreference and getTimeOffset.
	 */
	public static final String pref_key_current_date_offset_sec = "current_date_offset_sec";	// 年以下の細かい時間を含めた現在時刻(0時基準)のオフセット秒数
	public static final String pref_key_era_current_year_text = "era_current_year_text";				// 和暦表示でその年が何年であるかを示す数
	public static final String pref_key_current_year_offset = "current_year_offset";					// 現在の年数のオフセット
	public static final String pref_key_era_name = "era_name_text";													// 時代/年号
	/**
	 * Holds the same key string as pref_key_time_offset_sec, so the offset that resetToPreference
	 * writes is the one the restore and getTimeOffset methods read.
	 */
	public static final String pref_key_current_time = "time_offset_sec";											// 現在時刻(0時基準)のオフセット秒数
	public static final String pref_key_time_offset_sec = "time_offset_sec";										// 現在時刻(0時基準)のオフセット秒数
	public static final String pref_key_time_reset_sec = "reset_value";													// 時刻修正を戻す場合の値
	public static final String pref_key_sntp_host = "ntp_host";  																// NTP server
	public static final String pref_key_datetime_locale = "pref_key_locale";									// ロケール
	public static final String pref_key_time_24h = "pref_key_time_24h";											// 12h / 24h
	public static final String pref_key_is_analog = "pref_key_is_analog";												// デジタル表示/アナログ表示
	public static final String pref_key_show_weekday = "pref_key_show_weekday";							// 曜日の表示/非表示
	public static final String pref_key_show_date = "pref_key_show_date";												// 日付の表示/非表示
	public static final String pref_key_analog_show_hour = "pref_key_show_hour";							// アナログ表示で時計の数字を表示するかしないか
	public static final String pref_key_analog_effect_hour = "pref_key_hour_emphasis";					// アナログ表示で文字盤の時間表示を強調するか
	public static final String pref_key_time_text_color = "pref_key_time_string_color";							// 時刻文字色
	public static final String pref_key_date_text_color = "pref_key_date_string_color";							// 日付表示文字色
	public static final String pref_key_background_color = "pref_key_background_color";						// 背景色
	public static final String pref_key_background_image = "pref_key_background_image";					// 背景画像の有無
	/**
	 * Derived from the background image key by BackgroundImageSettingPreference, so it follows
	 * that key if it is renamed.
	 */
	public static final String pref_key_background_image_alpha
					= BackgroundImageSettingPreference.getAlphaKey(pref_key_background_image);	// 背景画像の濃度
	public static final String pref_key_background_image_keepaspect
					= BackgroundImageSettingPreference.getKeepAspectKey(pref_key_background_image);	// 背景画像のアスペクト比保持有無
	public static final String pref_key_font_name = "pref_key_text_font";												// フォント名
	public static final String pref_key_rounded_corner = "pref_key_rounded_corner";			// 角を丸める
	public static final String pref_key_new_analog = "pref_key_new_analog";						// チェックが付いている時アナログ
	public static final String pref_key_hide_analog_dial = "pref_key_hide_analog_dial";		// チェックが付いている時文字盤を隠す
	public static final String pref_key_clear_date = "clear_date";			// 日付をクリアする
	public static final String pref_key_clear_time = "clear_time";			// 時刻をクリアする
	public static final String pref_key_layout_editor = "layout_editor";	// レイアウトエディタを起動するボタン取得用キー
	public static final String pref_key_overlay = "pref_key_overlay";
	public static final String pref_key_font_drop_shadow = "pref_key_font_use_drop_shadow";
	public static final String pref_key_font_drop_shadow_color = "pref_key_font_drop_shadow_color";
	public static final String pref_key_optin_ga = "optin_ga";
	public static final String pref_key_open_drawer = "pref_key_open_drawer";
	/** システムサービスとして起動する設定を行う */
	public static final String pref_key_service_foreground = "service_foreground";

	public static final String pref_key_web_fonts = "pref_key_select_web_font";								// フォント名(list)
	public static final String pref_key_save_id_names = "pref_key_save_id_names";							// 設定保存引数ID&引数文字列 JSON
	public static final String pref_key_save_as = "pref_key_save_as";																// 設定保存引数文字列
	public static final String pref_key_overlay_gravity = "pref_key_overlay_gravity";							// 重ね表示時の位置

	public static final String pref_key_list_web_font = "pref_key_list_web_font";	// 追加したWebフォント一覧
	public static final String pref_key_list_additional_ringtone = "pref_key_list_additional_ringtone";	// 追加した着信音一覧

	/* 広告設定値 */
	public static final int nendSpotID = 0;
	public static final String nendAPIKey = "YOUR_NEND_API_KEY";
	public static final String admobSpotID = "YOUR_ADMOB_SPOT_ID";	// Set here your admob id

	/**
	 * A bookkeeping key: needReconfigure ignores changes to it, and isSuccessfullyInited reads it
	 * for preference version 2 and above.
	 */
	public static final String INITIALIZE_SUCCESS_KEY = "widget_init_success";

	/* common values */
	public static final int default_color_background = Color.argb(0x52, 0x00, 0x00, 0x00); // semi trasparent black
	/**
	 * An alpha of 0xd2 (210 of 255) gives about 82 percent opacity; the background default above
	 * uses 0x52 (82 of 255), about 32 percent.
	 */
	public static final int default_color_time = Color.argb(0xd2, 0xff, 0xff, 0xff); // semi transparent white
	public static final int default_color_date = Color.argb(0xd2, 0xff, 0xff, 0xff); // semi transparent white

	/** 設定変更時の再起動を抑止しているウィジットのId */
	static Set<Integer> reloadDisabledIds = new HashSet<Integer>();
	
	/**
	 * One shared Gson instance serialises the font use count map to and from
	 * pref_key_using_web_fonts.
	 */
	static Gson gson = new Gson();
	
	/** show preview key */
	public static final String SHOW_PREVIEW_FLAG = "ShowPreview";
	
	/** assets path to font files */
	public static final String assetFontPath = "ttf";
	
	/**
	 * instances
	 */
	Context context;
	/**
	 * The id this instance reads and writes. Saved named settings use ids of -2 and below, so this
	 * can be such an id too.
	 */
	public int widgetId;
	public boolean is_overlay;
	/**
	 * Per-widget store. setReference and setSharedPreference can swap it, and every later read
	 * goes through the replacement.
	 */
	SharedPreferences preferences;
	/**
	 * Held by reference, not copied, so storeWidgetSize and restoreWidgetSize also change the
	 * Point the caller passed in.
	 */
	public Point widgetSize;
	/**
	 * Refreshed by restorePreference and read by createBackgroundBitmap to choose between rounded
	 * and square shapes.
	 */
	public boolean is_rounded_corner;		// Default value is settable
	/** keep background aspect ratio or not */
	boolean keepBackgroundAspect;
	
	/**
	 * Static and created lazily on first use. Every static getter and setter of shared values
	 * dereferences it, so it must be set through initCommon or the constructor before they are
	 * called.
	 */
	private static SharedPreferences commonPreferences;
	
	/**
	 * Gson needs this captured generic type to read the stored JSON back as Map<String, Integer>
	 * rather than a raw map.
	 */
	private static final Type usingFontMapType 
		= new TypeToken<Map<String, Integer>>(){}.getType();
	
	/** 保存は5種類まで。これ以上はエラーになる */
	public final static int SAVE_LIMIT = 5;
	
	/**
	 * Creates the shared store only once. Later calls keep the first instance even when given a
	 * different Context.
	 */
	public static void initCommon(Context context){
		if(commonPreferences == null){
			commonPreferences = MultiPreferences.getSharedPreference(context);
		}
	}
	
	public static SharedPreferences getCommonPreferences(){
		return commonPreferences;
	}

	/**
	 * The Point is passed to Widget.fitWithinDisplay right away, so the stored size already
	 * reflects that adjustment. Creating any instance also sets up the shared store if it is still
	 * missing.
	 */
	public PreferenceControl(Context context, int id, Point widgetSize) {
		is_rounded_corner = true;
		keepBackgroundAspect = true;
		this.context = context;
		this.widgetId = id;
		this.is_overlay = false;
		this.preferences = MultiPreferences.getSharedPreference(this.context, id);
		this.widgetSize = widgetSize;
		Widget.fitWithinDisplay(this.context, this.widgetSize);
		if(commonPreferences == null){
			commonPreferences = MultiPreferences.getSharedPreference(context);
		}
	}
	
	public void storeWidgetSize(int w, int h, String providerClassName) {
		// Values of 10 or less in either dimension are dropped, so a report of 8 x 200 leaves both
		// the stored and in-memory size unchanged.
		if (w > 10 && h > 10){
			// The provider class is stored with the size so a later reconfigure can address the
			// same provider.
			preferences.edit().putInt(pref_key_widget_size_w, w)
			.putInt(pref_key_widget_size_h, h)
			.putString(pref_key_widget_class, providerClassName)
			.commit()
			;
			this.widgetSize.x = w;
			this.widgetSize.y = h;
		}
	}
	
	/** called when load preference */
	public void restoreWidgetSize() {
		// Falls back to the current in-memory size for each dimension that was never stored, then
		// adjusts the result to the display again.
		widgetSize.x = preferences.getInt(pref_key_widget_size_w, this.widgetSize.x);
		widgetSize.y = preferences.getInt(pref_key_widget_size_h, this.widgetSize.y);
		Widget.fitWithinDisplay(context, widgetSize);
	}
	
	public void setOverlayed(boolean overlayed){
		this.is_overlay = overlayed;
	}
	
	public boolean isOverlayed(){
		return this.is_overlay;
	}
	
	public boolean isOverlayedFromSetting(){
		return this.preferences.getBoolean(pref_key_overlay, false);
	}
	
	public int getOverlayGravity(){
		return this.preferences.getInt(pref_key_overlay_gravity, 0);
	}
	
	/**
	 * Only changes to appearance keys trigger a preview, and never while overlayed. key must not
	 * be null when not overlayed, because equals is called on it.
	 */
	public boolean shouldShowPreviewOnChange(String key){
		// プレビューするかどうか判定
		if (this.is_overlay == false &&
				(key.equals(pref_key_is_analog) ||
				key.equals(pref_key_new_analog) || 
				key.equals(pref_key_hide_analog_dial) ||
				key.equals(pref_key_analog_effect_hour) ||
				key.equals(pref_key_analog_show_hour) ||
				key.equals(pref_key_datetime_locale) ||
				key.equals(pref_key_show_weekday) ||
				key.equals(pref_key_show_date) ||
				key.equals(pref_key_time_24h) ||
				key.equals(pref_key_font_name) ||
				key.equals(pref_key_time_text_color) ||
				key.equals(pref_key_date_text_color) ||
				key.equals(pref_key_background_color) ||
				key.equals(pref_key_background_image) ||
				key.equals(pref_key_background_image_alpha) || 
				key.equals(pref_key_background_image_keepaspect) || 
				key.equals(pref_key_rounded_corner) ||
				key.equals(pref_key_font_drop_shadow) ||
				key.equals(pref_key_font_drop_shadow_color)
				)){
			return true;
		}
		
		return false;
	}
	
	/**
	 * @param id Widget ID
	 */
	public static void resetToPreference(Context context, int id){
		// resetting to opening time
		SharedPreferences pref = MultiPreferences.getSharedPreference(context, id);
		// 前回の時刻を復帰させる
		Calendar cal = DateTimeUtil.getTimeFromSec(pref.getLong(pref_key_time_reset_sec, 0L));
		new StringBuilder("reset to ").append(cal.getTime().toString());
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(pref_key_time_offset_sec, 
				DateTimeUtil.getTimeDifferenceSec(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true));
		editor.commit();
	}
	
	/**
	 * Multiplies the stored second counts by 1000 and wraps them: the date part at 365 days and
	 * the time part at one day. For example, 90000 s becomes 90,000,000 ms, which wraps to
	 * 3,600,000 ms (one hour). Java's % keeps the sign, so -90000 s gives -3,600,000 ms. The
	 * locale defaults to "SYSTEM" and 24-hour mode to the system setting.
	 */
	public void restoreCalendarPreference(WidgetViewControl calendarcontrol){
    	long date_offset = preferences.getLong(pref_key_current_date_offset_sec, 0L) * 1000;
    	date_offset %= 31536000000L;
    	long time_offset = preferences.getLong(pref_key_current_time, 0L) * 1000;
    	time_offset %= 86400000L;
    	int year_offset = preferences.getInt(pref_key_current_year_offset, 0);

		calendarcontrol.calendar.setLocale(preferences.getString(pref_key_datetime_locale, "SYSTEM"));
		calendarcontrol.calendar.setTimeIs24h(preferences.getBoolean(pref_key_time_24h, getDefaultTimeIs24h(context)));
		calendarcontrol.calendar.setShowWeekday(preferences.getBoolean(pref_key_show_weekday, true));
		calendarcontrol.calendar.setOffset(date_offset + time_offset, year_offset);
		calendarcontrol.calendar.setEraName(preferences.getString(pref_key_era_name, ""));
		
	}
	
	/**
	 * CustomCalendar.getLocale may return null for the stored string, and then the device default
	 * locale is used.
	 */
	public static Locale getLocale(Context context, int appWidgetId) {
		String strloc = MultiPreferences.getSharedPreference(context, appWidgetId).getString(pref_key_datetime_locale, "SYSTEM");
		Locale loc = CustomCalendar.getLocale(strloc);
		return loc != null ? loc : Locale.getDefault();
	}

	/** ウィジットの時刻を補正する為の時間を取得する。
	 * msec 単位で取得される */
	public static long getTimeOffset(Context context, int appWidgetId) {
		return getTimeOffset(MultiPreferences.getSharedPreference(context, appWidgetId));
	}
	/** ウィジットの時刻を補正する為の時間を取得する。
	 * msec 単位で取得される */
	public static long getTimeOffset(SharedPreferences pref) {
		// 時刻調整値の取得
    	long date_offset = pref.getLong(pref_key_current_date_offset_sec, 0L) * 1000;
    	date_offset %= 31536000000L;
    	long time_offset = pref.getLong(pref_key_current_time, 0L) * 1000;
    	time_offset %= 86400000L;
    	return date_offset + time_offset;
	}
	
	/** 24 時間表示が有効化を取得する */
	public static boolean getTimeIs24h(Context context, int appWidgetId) {
		return MultiPreferences.getSharedPreference(context, appWidgetId)
				.getBoolean(pref_key_time_24h, getDefaultTimeIs24h(context));
	}

	/**
	 * Calendar values go first, then date visibility and analog styling, then the analog switch
	 * itself. Clearing the cached background bitmap forces the next render to rebuild it with the
	 * is_rounded_corner value read last.
	 */
	public void restorePreference(WidgetViewControl calendarcontrol) {
    	restoreCalendarPreference(calendarcontrol);
		// 年月日の表示を取得
    	calendarcontrol.setShowDate(preferences.getBoolean(pref_key_show_date, true));
		// アナログ表示の見た目を取得
		calendarcontrol.setAnalogStyle(preferences.getBoolean(pref_key_new_analog, false));
		// The store holds a hide flag, so it is inverted to get the show flag.
		calendarcontrol.setShowAnalogDial(!preferences.getBoolean(PreferenceControl.pref_key_hide_analog_dial, false));
		// Dial type 1 means hour numbers are shown and 0 means they are not.
		calendarcontrol.setAnalogDialType(preferences.getBoolean(pref_key_analog_show_hour, false) ? 1 : 0);
		calendarcontrol.setAnalogEffectHour(preferences.getBoolean(PreferenceControl.pref_key_analog_effect_hour, false));
		// エフェクトを無視してとりあえず取得
		calendarcontrol.setAnalog(preferences.getBoolean(pref_key_is_analog, false));
		// 背景bitmap 読込を無視し再作成を促す
		calendarcontrol.clearBackgroundBitmap();
		is_rounded_corner = preferences.getBoolean(pref_key_rounded_corner, true);
	}
	
	/**
	 * If no shadow color is stored, the view's current text color is used. Radius 0 with a zero
	 * color turns any previous shadow off.
	 */
	public void setDropShadow(TextView target){
		// フォント表示を取得
		boolean use_drop_shadow = this.preferences.getBoolean(pref_key_font_drop_shadow, false);
		int drop_shadow_color = this.preferences.getInt(pref_key_font_drop_shadow_color, target.getCurrentTextColor());
		if(use_drop_shadow){
			// setShadowLayer(radius, dx, dy, shadowColor);
			target.setShadowLayer(3, 3, 3, drop_shadow_color);
		}else{
			// remove shadow
			target.setShadowLayer(0, 0, 0, 0);
		}
	}
	
	/** Retrieve system's 12/24 default setting */
	public static boolean getDefaultTimeIs24h(Context context) {
		return "24".equals(Settings.System
				.getString(context.getContentResolver(), Settings.System.TIME_12_24));
	}
	
	/**
	 * A name containing "/" is treated as a file path. Any other name is an asset under ttf, so
	 * "foo" loads ttf/foo.ttf. Any load failure, or an empty or missing name, leaves
	 * Typeface.DEFAULT.
	 */
	public Typeface getFontFace() {
		String file_name = this.preferences.getString(PreferenceControl.pref_key_font_name, null);
		Typeface font = Typeface.DEFAULT;
		try{
			if(file_name != null && 0 < file_name.length()){
				if(file_name.contains("/")){
					font = Typeface.createFromFile(new File(file_name));
				}else{
					String path = assetFontPath+"/" + file_name + ".ttf";
					font = Typeface.createFromAsset(this.context.getAssets(), path);
				}
			}
		}catch(Exception e){
		}
		return font;
	}
	
	public int getDateTextColor(){
		return this.preferences.getInt(pref_key_date_text_color, default_color_date);
	}
	
	public int getTimeTextColor(){
		return this.preferences.getInt(pref_key_time_text_color, default_color_time);
	}
	
	public int getBackgroundColor(){
		return this.preferences.getInt(pref_key_background_color, default_color_background);
	}
	
	/**
	 * Returns null while the background image switch is off, even if a temporary image file exists
	 * for this widget.
	 */
	public File getBackgroundImageFile() {
		File file = null; 
		if(this.preferences.getBoolean(pref_key_background_image, false)){
			file = BackgroundImageSettingPreference.getTempFile(context, widgetId);
		}
		return file;
	}
	
	/** get background image. null may be returned */
	public Bitmap getBackgroundImage(int min_size) {
		Bitmap bgimg = null;
		if(this.preferences.getBoolean(pref_key_background_image, false)){
			bgimg = BackgroundImageSettingPreference.getBitmap(context, widgetId, min_size);
		}
		return bgimg;
	}
	
	/**
	 * Reflects only the last createBackgroundBitmap call: true as set by the constructor until
	 * then, and false after a call that found no image.
	 */
	public boolean getKeepBackgroundAspect(){
		return this.keepBackgroundAspect;
	}
	
	/**
	 * Create background bitmap according to this preference control
	 * @param widgetSize  Target size. For background bitmap size
	 * @return background bitmap or null if failed 
	 */
	public Bitmap createBackgroundBitmap(Point widgetSize) {
		try{
			if(widgetSize == null){
				widgetSize = this.widgetSize;
			}
			Widget.fitWithinDisplay(context, widgetSize);
			Bitmap bgimg = getBackgroundImage(Math.min(widgetSize.x, widgetSize.y));
			if(bgimg != null){
				new StringBuilder("createBackgroundBitmap: background image:(")
				.append(bgimg.getWidth()).append(",").append(bgimg.getHeight())
				.append(")");
				int alpha = this.preferences.getInt(BackgroundImageSettingPreference
						.getAlphaKey(pref_key_background_image), 255);
				// Also stored in the keepBackgroundAspect field as a side effect, for
				// getKeepBackgroundAspect.
				keepBackgroundAspect = this.preferences.getBoolean(BackgroundImageSettingPreference
						.getKeepAspectKey(pref_key_background_image), true);
				Bitmap img;
				if (keepBackgroundAspect) {
					if(is_rounded_corner){
						// When keeping the aspect ratio, the background color is passed too, for
						// the area the image does not cover.
						img = Widget.makeRoundRectImage(widgetSize.x, widgetSize.y, bgimg, alpha, getBackgroundColor());
					}else{
						img = Widget.makeRectImage(widgetSize.x, widgetSize.y, bgimg, alpha, getBackgroundColor(), keepBackgroundAspect);
					}
					// The source must not be used after this, since only the composed image is
					// returned.
					bgimg.recycle();
					// created new image, and recycled background because of it may be big-size
					return img;
				}else{
					if(is_rounded_corner){
						img = Widget.makeRoundRectImage(widgetSize.x, widgetSize.y, bgimg, alpha);
					}else{
						img = Widget.makeRectImage(widgetSize.x, widgetSize.y, bgimg, alpha, getBackgroundColor(), keepBackgroundAspect);
					}
					bgimg.recycle();
					// created new image, and recycled background because of it may be big-size
					return img;					
				}
			}else{
				// No image means no aspect ratio to keep, so square frames get false and a plain
				// color fill.
				this.keepBackgroundAspect = false;
				if(widgetSize != null && widgetSize.x * widgetSize.y > 0){
					new StringBuilder("createBackgroundBitmap : background:(")
					.append(widgetSize.x).append(",").append(widgetSize.y).append(")");
					if(is_rounded_corner){
						return Widget.makeRoundRectBitmap(widgetSize.x, widgetSize.y, getBackgroundColor());
					}else{
						return Widget.makeRectImage(widgetSize.x, widgetSize.y, bgimg, 0, getBackgroundColor(), keepBackgroundAspect);
					}
				}else if(this.widgetSize != null && this.widgetSize.x * this.widgetSize.y > 0){
					new StringBuilder("createBackgroundBitmap: background:(")
							.append(this.widgetSize.x).append(",").append(this.widgetSize.y).append(")");
					if(is_rounded_corner){
						return Widget.makeRoundRectBitmap(this.widgetSize.x, this.widgetSize.y, 
								getBackgroundColor());
					}else{
						return Widget.makeRectImage(this.widgetSize.x, this.widgetSize.y, bgimg, 0, getBackgroundColor(), keepBackgroundAspect);
					}
				}else{
					LogUtil.w("PreferenceControl", "widgetSize is null yet");
				}
			}
		}catch(Exception e){
			LogUtil.e("PreferenceControl", "Failed to set background color:" + e.getMessage());
		}
		return null;
	}
	
	/** 参照設定値のIDをセット、参照する */
	public void setReference(int referenceId) {
		// From here on, reads and writes go to the store that MultiPreferences maps this widget
		// to, rather than the widget's own one.
		preferences = MultiPreferences.setSharedPreferenceMapId(context, widgetId, referenceId);
	}
	
	/** 指定したIDの設定値をコピー(上書)する */
	public void copyPreferences(int fromId){
		// SettingsFragmentGeneral.NOT_COPY_KEYS are excluded, so the target keeps its own
		// initialisation state, size, id and class.
		// The background image is a separate file and is copied as well.
		MultiPreferences.copySharedPreference(context, fromId, this.widgetId,
				SettingsFragmentGeneral.NOT_COPY_KEYS);
		BackgroundImageSettingPreference.copyTempFile(context, fromId, this.widgetId);
	}
	
	/** static ヴァージョン */
	public static void copyPreferences(Context context, int fromId, int toId){
		MultiPreferences.copySharedPreference(context, fromId, toId, SettingsFragmentGeneral.NOT_COPY_KEYS);
		BackgroundImageSettingPreference.copyTempFile(context, fromId, toId);
	}
	
	
	/** 参照値の解除 */
	public void releaseReference() {
		// The false flag differs from deletePreferences, which passes true when it releases the
		// mapping before wiping.
		MultiPreferences.releaseMapReference(context, widgetId, false);
	}

	/** 設定値を全削除 */
	public static void deletePreferences(Context context, int id) {
		SharedPreferences sp = MultiPreferences.getSharedPreference(context, id);
		String web_font_name = sp.getString(pref_key_font_name, null);
		if(web_font_name != null){
			removeFontFromList(web_font_name);
		}
		MultiPreferences.releaseMapReference(context, id, true);
		sp.edit().clear().commit();
		BackgroundImageSettingPreference.deleteTempFile(context, id);
	}

	/** 設定値を全削除 */
	public void deleteAllPreferences() {
		PreferenceControl.deletePreferences(context, widgetId);
	}
	
	/** 時刻更新を促すメッセージを送信 */
	public static void sendUpdateClock(Context context, int widget_id, String className) {
		try{
			String.format("sendUpdateClock: args: id=%d, class: %s", widget_id, className);
			// The provider may return no PendingIntent, and then nothing is sent. Send failures
			// are logged, not thrown.
			PendingIntent pendingIntent = MyOwnCalendarProvider.getIntentForUpdateService(context, widget_id, className);
			if(pendingIntent != null){
				pendingIntent.send();
			}
		}catch(Exception e){
			LogUtil.e("PreferenceControl", "Error on sendUpdateClock", e);
		}
	}

	/** 再設定を促すメッセージを送信 */
	public static void sendReconfigure(Context context, int widget_id, String className) { 
		// Sends without asking for a preview afterwards.
		sendReconfigure(context, widget_id, className, false); 
	}


	/**
	 * 再設定を促すメッセージを送信
	 *
	 * @param context      Context
	 * @param widget_id    Widget ID
	 * @param className    Provider class name
	 * @param showPreview  true to show Preview after reconfiguration
	 */
	public static void sendReconfigure(Context context, int widget_id, String className, boolean showPreview) {
		try {
			String.format("sendReconfigure: args: id=%d, class: %s, showPreview: %s", widget_id, className, showPreview);
			Intent intent = getReconfigureIntent(context, widget_id, className, showPreview);
			if (intent != null) {
				// Using the widget id as request code keeps a separate PendingIntent per widget.
				// FLAG_UPDATE_CURRENT replaces the extras of an earlier one for the same widget.
				PendingIntent.getBroadcast(context, widget_id, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
			} else {
				LogUtil.e("PreferenceControl", "reconfigure intent is null");
			}
		} catch (Exception e) {
			LogUtil.e("PreferenceControl", "Error on sendReconfigure", e);
		}
	}

	/**
	 * A null class name means MyOwnCalendarProvider. If the class cannot be loaded, the result is
	 * null, which sendReconfigure logs.
	 */
	public static Intent getReconfigureIntent(Context context, int widget_id, String className, boolean showPreview) {
		Intent intent = null;
		try {
			if (className == null) {
				className = MyOwnCalendarProvider.class.getName();
			}
			Class<?> classObject = Class.forName(className);
			intent = new Intent(context, classObject);
			new StringBuilder("send reconfigure id:").append(widget_id)
					.append(", class:").append(className).append(", realc:").append(classObject.getName());
			intent = setupReconfigureIntent(intent, widget_id, className, showPreview);
		} catch (ClassNotFoundException e) {
			LogUtil.e("PreferenceControl", "getReconfigureIntent:", e);
		}
		return intent;
	}

	public static Intent getReconfigureIntent(Context context, int widget_id, String className) {
		return getReconfigureIntent(context, widget_id, className, false);
	}

	/** Intent へ再設定向けパラメータを付加する */
	public static Intent setupReconfigureIntent(Intent intent, int id, String className) {
		return setupReconfigureIntent(intent, id, className, false);
	}
	/**
	 * Puts the widget id, provider class name and preview flag into the intent and sets the
	 * reconfigure action, then returns the same intent object.
	 */
	public static Intent setupReconfigureIntent(Intent intent, int id, String className, boolean showPreview) {
		try{
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, className);
			intent.putExtra(SHOW_PREVIEW_FLAG, showPreview);
			intent.setAction("com.selrato.myowncalendar.reconfigure");
		}catch (Exception e) {
			LogUtil.e("PreferenceControl", "setupReconfigureIntent", e);
		}
		return intent;
	}
	
	/**
	 * Tells whether the user has ever answered, separate from the answer itself, which getOptInGA
	 * reads as false when unset.
	 */
	public static boolean hasOptInGA(){
		return commonPreferences.contains(pref_key_optin_ga);
	}
	
	public static boolean getOptInGA(){
		boolean optin = false;
		try{
			optin = commonPreferences.getBoolean(pref_key_optin_ga, false);
		}catch(Exception e){
			LogUtil.e("PreferenceControl", "getOptInGA", e);
		}
		return optin;
	}
	
	public static void setOptInGA(boolean optin){
		commonPreferences.edit().putBoolean(pref_key_optin_ga, optin).commit();
	}
	
	/** システムサービスとしての起動設定を取得 */
	public static boolean getServiceForeground(){
		return commonPreferences.getBoolean(pref_key_service_foreground, false);
	}
	
	/** システムサービスとしての起動設定を保存 */
	public static void setServiceForeground(boolean foreground){
		commonPreferences.edit().putBoolean(pref_key_service_foreground, foreground).commit();
	}
	
	/**
	 * Returns 0 for an empty name or any failure, 1 when the name already exists and overwrite is
	 * false, 2 when 5 or more non-empty names are saved already, and otherwise the new negative id
	 * after copying srcId's settings to it. New ids go one below the smallest existing id: none
	 * saved gives -2, and saved -2 and -3 give -4.
	 */
	public static int saveSettingAs(Context context, int srcId, String name, boolean overwrite){
		if(name == null || name.length() == 0){
			return 0;
		}
		int new_id = -1;
		try{
			String json_saved = commonPreferences.getString(pref_key_save_id_names, null);
			JSONObject jobj;
			int save_cnt = 0;
			int min_id = -1;
			if(json_saved != null && json_saved.length() > 0){
				// とりあえず直書き
				jobj = new JSONObject(json_saved);
				Iterator<String> iter = jobj.keys();
				while(iter.hasNext()){
					// for loop reading
					String sid = iter.next();
					if(name.equals(jobj.getString(sid))){
						if(overwrite){
							// 既存済みIDを廃止し上書きする
							jobj.remove(sid);
							// Adding one here cancels the decrement below, so an overwrite reuses
							// the old id: removing -3 sets min_id to -2 and new_id back to -3.
							min_id = Integer.valueOf(sid) + 1;
							break;
						}
						return 1;
					}
					int int_id = Integer.valueOf(sid);
					if(jobj.getString(sid) != null && jobj.getString(sid).length() > 0){
						min_id = min_id > int_id ? int_id : min_id;
						save_cnt++;
					}else{
						// 空設定値は無視する
					}
				}
				// Only reached when the name was not found. On an overwrite the loop breaks early,
				// and only entries before the match have been counted.
				if(save_cnt >= SAVE_LIMIT){
					// 有効な設定値が制限値以上あり、今回の文字列は既存のものでもない
					return 2;
				}
			}else{
				jobj = new JSONObject();
			}
			new_id = min_id - 1;	// 生成はデクリメントする
			jobj.put(Integer.toString(new_id), name);
			new StringBuilder("saveSettingAs id:").append(new_id)
			.append(" json:").append(jobj.toString());
			commonPreferences.edit()
			.putString(pref_key_save_id_names, jobj.toString())
			.commit();
		}catch(Exception e){
			LogUtil.e("PreferenceControl", "error in saveAs:", e);
		}
		// Only ids of -2 and below are real saved slots. An id that was never assigned stays -1
		// and is reported as 0 without copying.
		if(new_id < -1){
			copyPreferences(context, srcId, new_id);
		}else{
			new_id = 0; 
		}
		return new_id;
	}
	
	/**
	 * Reads pref_key_save_as from the current store, which may be the referenced one after
	 * setReference.
	 */
	public String getSavedSettingName(){
		return preferences.getString(pref_key_save_as, null);
	}
	
	/** 保存済み設定名の一覧を取得する。保存がない場合は null */
	public static SparseArray<String> getSavedSettingNames(){
		try{
			SparseArray<String> array = new SparseArray<String>();
			String json_saved = commonPreferences.getString(pref_key_save_id_names, null);
			if(json_saved != null && json_saved.length() > 0){
				// とりあえず直書き
				JSONObject jobj = new JSONObject(json_saved);
				Iterator<String> iter = jobj.keys();
				while(iter.hasNext()){
					// for loop reading
					String sid = iter.next();
					int int_id = Integer.valueOf(sid);
					if(jobj.getString(sid) != null && jobj.getString(sid).length() > 0){
						array.append(int_id, jobj.getString(sid));
					}else{
						// 空設定値は無視する
					}
				}
				return array;
			}
		}catch(Exception e){
			LogUtil.e("PreferenceControl", "error in saveAs:", e);
		}
		return null;
	}
	
	/** 
	 * 指定IDを除く、設定呼び出し有効IDを取得する。
	 * @param context
	 * @param id 無視するID
	 */
	public static ArrayList<String> getValidSettingIdStrings(Context context, int id){
		final ArrayList<Integer> sort_list = getValidSettingIds(context, id);
		final ArrayList<String> strings = new ArrayList<String>(sort_list.size());
		for(Integer value : sort_list){
			strings.add(value.toString());
		}
		return strings;
	}
	
	/**
	 * Saved setting ids come first, then live widget ids except _id and any widget that
	 * MultiPreferences already maps to another store. getValidSettingStrings must follow the same
	 * order and filters so its labels line up index by index.
	 */
	public static ArrayList<Integer> getValidSettingIds(Context context, int _id){
		final ArrayList<Integer> sort_list = new ArrayList<Integer>();

		// 保存一覧実施
		SparseArray<String> array = getSavedSettingNames();
		if(array != null){
			for(int i = 0;  i < array.size(); i++){
				sort_list.add(array.keyAt(i));
			}
		}

		// 現在のウィジットID一覧を取得
		int[] ids = MyOwnCalendarProvider.getWidgetIds();
		if(ids != null){
			for(int id : ids){
				if(id != _id && !MultiPreferences.hasMappedTo(context, id)){
					sort_list.add(id);
				}
			}
		}
		return sort_list;
	}
	
	/**
	 * Like getValidSettingIds, but without saved settings or an id to exclude.
	 */
	public static ArrayList<Integer> getCurrentWidgetIds(Context context){
		final ArrayList<Integer> sort_list = new ArrayList<Integer>();
		int[] ids = MyOwnCalendarProvider.getWidgetIds();
		if(ids != null){
			for(int id : ids){
				if(!MultiPreferences.hasMappedTo(context, id)){
					sort_list.add(id);
				}
			}
		}
		return sort_list;
	}
	
	/**
	 * Saved entries are labelled by their names. Live widgets are labelled by id and their current
	 * date and time text.
	 */
	public static ArrayList<String> getValidSettingStrings(Context context, int _id){
		final ArrayList<String> sort_list = new ArrayList<String>();
		// 保存一覧実施
		SparseArray<String> array = getSavedSettingNames();
		new StringBuilder("saved settings size:").append(array != null ? array.size() : 0);
		if(array != null){
			for(int i = 0;  i < array.size(); i++){
				sort_list.add(array.get(array.keyAt(i)));
			}
		}
		int[] ids = MyOwnCalendarProvider.getWidgetIds();
		if(ids != null){
			for(int id : ids){
				WidgetViewControl wvc = MyOwnCalendarProvider.getWidgetViewControl(id);
				// the same widgets as getValidSettingIds, so that the labels line up with its ids
				if(wvc != null && id != _id && !MultiPreferences.hasMappedTo(context, id)){
					sort_list.add("(id:"+Integer.toString(id) + ") "
							+ wvc.calendar.getDateTimeString());
				}
			}
		}
		return sort_list;
	}
	
	public static void deleteSavedSetting(int _id){
		// Saved setting ids start at -2 and count down, so anything above that belongs to a
		// widget, is logged and is left alone.
		if(_id > -2){
			// id はマイナス値であること。
			LogUtil.w("PreferenceControl", "deleteSavedSetting: This id isnot saved setting's :" + _id);
			return;
		}
		try{
			String json_saved = commonPreferences.getString(pref_key_save_id_names, null);
			if(json_saved != null && json_saved.length() > 0){
				// とりあえず直書き
				JSONObject jobj = new JSONObject(json_saved);
				jobj.remove(Integer.toString(_id));
				commonPreferences.edit()
				.putString(pref_key_save_id_names, jobj.toString())
				.commit();
				new StringBuilder("deleteSavedSetting id:").append(_id)
				.append(" json:").append(jobj.toString());
			}
		}catch(Exception e){
			LogUtil.e("PreferenceControl", "error in saveAs:", e);
		}
	}
	
	/** 設定変更時再起動を抑止する／解除する */
	synchronized public static void setEnableReload(int id, boolean enabled) {
		// The same id can be disabled several times, but the set holds it once, so one enable call
		// turns reload back on.
		if(enabled){
			reloadDisabledIds.remove(id);
		}else{
			reloadDisabledIds.add(id);
		}		
	}
	
	/** 設定変更時に再設定が必要かどうかを問い合わせる */
	public static boolean needReconfigure(int id, String keyPref){
		// A null key counts as a change needing reconfiguration. Size, class, version,
		// init-success and opt-in keys never do. A widget in reloadDisabledIds never does,
		// whatever the key.
		return (keyPref == null ||
				!(keyPref.equals(PreferenceControl.pref_key_widget_size_w) ||
				  keyPref.equals(PreferenceControl.pref_key_widget_size_h) ||
				  keyPref.equals(PreferenceControl.pref_key_widget_class) ||
				  keyPref.equals(PreferenceControl.PREFERENCE_VERSION_KEY) ||
				  keyPref.equals(INITIALIZE_SUCCESS_KEY) ||
				  keyPref.equals(PreferenceControl.pref_key_optin_ga)
				))
				&& !reloadDisabledIds.contains(id);
	}
	
	/** Custom Analog Clock flag */
	public void setCustomAnalog(boolean on){
		// Stored under a literal key in the widget's current store and committed right away.
		this.preferences.edit().putBoolean("custom_show_analog", on).commit();
	}
	/** 利用中のフォントファイル一覧を取得する */
	public static Set<File> getUsingFontFileSet(){
		final Map<String, Integer> usingWebFonts = getUsingWebFontCounts();
		
		final Set<String> filenames = usingWebFonts.keySet();
		Set<File> ret = new HashSet<File>();
		for(String filename : filenames){
			ret.add(new File(filename));
		}
		
		ret.addAll(
				getAdditionalFontList().map(new MyArrayList.Op(){
					@Override
					public Object Do(Object filename) {
						return new File((String) filename);
					}
				}));
		return ret;
	}
	
	/**
	 * @param fromfont	from font, has been changed.
	 * @param tofont	To font, will be changed.
	 */
	public static void setUsingFont(String fromfont, String tofont){
		if(fromfont != null && fromfont.equals(tofont)){
			return; // no change
		}
		new StringBuilder("setUsingFont: from:")
		.append(fromfont).append(", to:").append(tofont);
		
		Map<String, Integer> usingWebFonts = getUsingWebFontCounts();
		
		Integer decrementedCnt = null;
		if(fromfont != null){
			decrementedCnt = usingWebFonts.get(fromfont);
		}
		if(decrementedCnt != null){
			new StringBuilder("fromCount:").append(decrementedCnt);
			decrementedCnt --;
			if(decrementedCnt <= 0){ // 注意のこと int->Integer で無駄にチェックしている
				usingWebFonts.remove(fromfont);
			}else{ 
				usingWebFonts.put(fromfont, decrementedCnt);
			}
		}
		Integer incrementedCnt = null;
		if(tofont != null){
			incrementedCnt = usingWebFonts.get(tofont);
		}
		if(incrementedCnt == null){
			incrementedCnt = 0;
		}else{
			new StringBuilder("toCount:").append(incrementedCnt);
		}
		incrementedCnt ++;
		// The increment above also runs for a null tofont, but it is only stored when there is a
		// font to count.
		if(tofont != null){
			usingWebFonts.put(tofont, incrementedCnt);
		}
		
		String jsondata = gson.toJson(usingWebFonts);
		
		commonPreferences.edit().putString(pref_key_using_web_fonts, jsondata).commit();
	}
	
	/** Obtain used web font count map */
	private static Map<String, Integer> getUsingWebFontCounts() {
		String jsondata = commonPreferences.getString(pref_key_using_web_fonts, null);
		Map<String,  Integer> usingWebFonts;
		if(jsondata == null){
			usingWebFonts = new HashMap<String, Integer>();
		}else{
			usingWebFonts = gson.fromJson(jsondata, usingFontMapType);
		}
		return usingWebFonts;
	}
	
	/**
	 * The list is stored as one comma-joined string, so "a,b" yields [a, b], and a missing or
	 * empty string yields an empty list.
	 */
	public static MyArrayList<String> getAdditionalFontList(){
		String listString = commonPreferences.getString(pref_key_list_web_font, null);
		String[] fonts = null;
		if(listString != null && listString.length() != 0){
			fonts = listString.split(",");
		}
		
		if(fonts == null){
			return new MyArrayList<String>();
		}else{
			return new MyArrayList<String>(fonts);
		}
	}
	
	/** insert fontname to first position in web font list. 
	 * No change if font is null or length == 0, and contains filename. */
	public static MyArrayList<String> addFontToList(String font){
		MyArrayList<String> list = getAdditionalFontList();
		
		// An entry is stored only once, and new ones go to the front so the latest addition is
		// listed first.
		if(font == null || font.length() == 0 || list.contains(font)){
			return list;
		}
		
		list.add(0, font);
		commonPreferences.edit().putString(pref_key_list_web_font, list.join(",")).commit();
		return list;
	}
	
	/** remove font name from additional fonts list */
	public static MyArrayList<String> removeFontFromList(String font){
		// A name holding a comma would be split into several entries by the list format, so only
		// single-segment names are accepted.
		MyDebugUtils.assertTrue(font.split(",").length == 1);
		MyArrayList<String> list = getAdditionalFontList();
		if(font == null || font.length() == 0 || !list.contains(font)){
			return list;
		}
		
		list.remove(font);
		// Also drops any empty entry, such as one left by a stray separator, before the list is
		// stored again.
		list.remove(""); // delete empty string
		commonPreferences.edit().putString(pref_key_list_web_font, list.join(",")).commit();
		return list;
	}
	
	/** Get used Ringtone List. */
	public static MyArrayList<String> getAdditionalRingtoneList(){
		String listString = commonPreferences.getString(pref_key_list_additional_ringtone, null);
		String[] rings = null;
		if(listString != null && listString.length() != 0){
			rings = listString.split(",");
		}
		
		if(rings == null){
			return new MyArrayList<String>();
		}else{
			return new MyArrayList<String>(rings);
		}
	}
	
	/** insert ringtone to first position in additional ringtone list. usage is
	 * same as addFontToList.
	 */
	public static MyArrayList<String> addRingtoneToList(String ringtone){
		MyArrayList<String> list = getAdditionalRingtoneList();
		
		if(ringtone == null || ringtone.length() == 0 || list.contains(ringtone)){
			return list;
		}
		
		list.add(0, ringtone);
		commonPreferences.edit().putString(pref_key_list_additional_ringtone, list.join(",")).commit();
		return list;
	}
	
	/** remove ringtone name from additional Ringtone list */
	public static MyArrayList<String> removeRingtoneFromList(String ringtone){
		// Same single-segment rule and empty-entry cleanup as removeFontFromList.
		MyDebugUtils.assertTrue(ringtone.split(",").length == 1);
		MyArrayList<String> list = getAdditionalRingtoneList();
		if(ringtone == null || ringtone.length() == 0 || !list.contains(ringtone)){
			return list;
		}
		
		list.remove(ringtone);
		list.remove("");
		commonPreferences.edit().putString(pref_key_list_additional_ringtone, list.join(",")).commit();
		return list;
	}

	/* イニシャライズに成功しているかの確認 */
	public static boolean isSuccessfullyInited(Context context,	int widget_id) {
		return isSuccessfullyInited(context, widget_id, false);
	}

	/**
	 * イニシャライズに成功しているかを確認する。
	 *
	 * @param context           Context
	 * @param widget_id         Widget id
	 * @param maybeFirstLaunch  this is on the first time launch
	 * @return                  this widget works correctly
	 */
	public static boolean isSuccessfullyInited(Context context,
			int widget_id, boolean maybeFirstLaunch) {
		// For version 1 (or a missing version key), the result is true unless maybeFirstLaunch is
		// set, and then first_boot_is_done decides. From version 2 on, only INITIALIZE_SUCCESS_KEY
		// decides, and it defaults to false.
		SharedPreferences pref = MultiPreferences.getSharedPreference(context, widget_id);
		boolean ret = true;
		// 設定値のバージョンが2未満の場合は旧方式で確認する
		if(pref.getInt(PREFERENCE_VERSION_KEY, 1) < 2){
			if(maybeFirstLaunch){
				ret = pref.getBoolean("first_boot_is_done", false);
			}
		}else{
			ret = pref.getBoolean(INITIALIZE_SUCCESS_KEY, false);
		}
		return ret;
	}

	/* 設定値のバージョンを取得 */
	public int getPreferenceVersion() {
		// A missing key counts as version 1, the older scheme.
		return this.preferences.getInt(PREFERENCE_VERSION_KEY, 1);
	}

	/** 設定値を直接保存する場合、設定用(標準) SharedPreference を変更する為に呼ぶ。 */
	public void setSharedPreference(SharedPreferences sharedPreferences) {
		this.preferences = sharedPreferences;
	}

	/**
	 * Returns one package per launcher key defined by SettingsFragmentLauncher. An unset slot is
	 * filled with this app's package, so every entry is non-null.
	 */
	public String[] getLaunchPackages(Context context) {
		String[] ret = new String[SettingsFragmentLauncher.pref_key_launcher.length];
		for(int i = 0; i < ret.length; i++){
			ret[i] = preferences.getString(SettingsFragmentLauncher.pref_key_launcher[i],
					null);
			if(ret[i] == null){
				// 未設定時は本アプリを起動としておく
				ret[i] = context.getPackageName();
			}
		}
		return ret;
	}
	
	/** Replace the context of this object.
	 * @param context
	 */
	public void setContext(Context context){
		this.context = context;
	}
	
	public Context getContext(){
		return context;
	}


}
