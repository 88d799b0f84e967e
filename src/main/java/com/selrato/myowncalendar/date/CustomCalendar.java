/*
 * The current time, shifted by a set offset, is formatted here as localized time and date strings
 * for a small fixed set of locales, with an optional era name and year offset on the shown year. A
 * static sorted map, built once at class load, holds "SYSTEM" plus each matching platform locale
 * under its toString key. That map feeds both the selectable lists and the lookup of the chosen
 * key. Callers set options, then call updateDateTimeString or getMillisec, which move the shared
 * Calendar to now plus offset. The other getters only format whatever instant that Calendar last
 * held. The nested adapter and entry types show the locale choices as a checkable list.
 */
package com.selrato.myowncalendar.date;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Time;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrato.common.util.LogUtil;
import com.selrato.myowncalendar.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 *    日付ロケールリスト
 * </pre>
 */
public class CustomCalendar {
	/**
	 * Built by hand because java.util.Locale has no constant for Spain.
	 */
	private static final Locale spanishLocale = new Locale(
			"es", // Language
			"ES"  // Country
		);
	/**
	 * String keys sort with uppercase first, so "SYSTEM" comes before "de", "en_GB", "en_US" and
	 * the rest in every list built from keySet.
	 */
	static TreeMap<String, Locale> locales;
	static {
		// The static field is still null when this block runs, so the map is always created here.
		if ( locales == null ) {
			locales = new TreeMap<String, Locale> ();
		}
		// The default locale is captured once at class load.
		locales.put("SYSTEM", Locale.getDefault());
		for (Locale l : Locale.getAvailableLocales()) {
			// Only platform locales equal to one of nine listed ones are added. Locale.GERMAN has
			// no country, so only a bare "de" locale matches it.
			if (l.equals(Locale.US) || l.equals(Locale.CHINA) || l.equals(Locale.FRANCE) || l.equals(Locale.GERMAN) || l.equals(Locale.ITALY) || l.equals(Locale.JAPAN) || l.equals(Locale.KOREA) || l.equals(Locale.UK) || l.equals(spanishLocale)) {
				locales.put(l.toString(), l);
			}
		}
	}

	/**
	 * getLocale:
	 * @param key
	 * @return
	 */
	public static Locale getLocale(String key) {
		// Returns null for a key not in the map.
		return locales.get(key);
	}

	// for debug support ///////////////////////////////////////////////////////////////////////////
	private final static String TAG = CustomCalendar.class.getSimpleName();


	// Default ...
	Context context = null;
	boolean timeIs24h;
	boolean showWeekday;
	/**
	 * May be negative; adjustedCalendar clamps the resulting time at 0.
	 */
	long offset;  // ローカルタイムとの加算値
	/**
	 * Added only to the shown year number; it never moves the Calendar.
	 */
	int yearOffset;
	/**
	 * When non-empty, it is shown before the year with a space.
	 */
	String eraName;
	/**
	 * Keeps the constructor's instant until adjustedCalendar moves it.
	 */
	Calendar calendar; // アダプタード カレンダーのクラス

	/**
	 * Set by updateDateTimeString only when the time string parses.
	 */
	public String dateString;
	/**
	 * Filled with the text before the digits, the digits with their colon, and the text after,
	 * e.g. "", "9:05", "PM".
	 */
	public String[] timeString;
	/**
	 * Not checked against the map; most getters fall back to "SYSTEM" when the key is missing.
	 */
	String localeKey; // ロケールリストから選択されたキー
	/**
	 * Created lazily and reused by getTime.
	 */
	Time time;

	// methods ///////////////////////////////////////////////////////////////////////////////////
	// constructors //////////////////////////////////////////////////////////////////// public ////
	public CustomCalendar(Context context) {
		this.context = context;
		calendar = Calendar.getInstance();
		timeString = new String[3];
		localeKey = "SYSTEM";
	}

	/**
	 * ロケール リストの取得
	 * getLocaleList
	 *
	 * @return
	 */
	public static String[] getLocaleList() {
		// Same keySet order as the text lists, so index i of both refers to one locale.
		return locales.keySet().toArray(new String[0]);
	}


	/**
	 * ロケール・言語リストの取得
	 * getLocaleLangList
	 *
	 * @return
	 */
	public static String[] getLocaleLangList() {
		ArrayList<String> list= new ArrayList<String>();
		for(String key : locales.keySet()) {
			Locale loc= locales.get(key);
			String sys = key.equals("SYSTEM") ? "(SYSTEM)" : "";
			String lang = loc.getLanguage();
			// English keeps its country to tell US and UK apart, so "en_US" under SYSTEM gives
			// "(SYSTEM)(en-US)" and "ja_JP" gives "(ja)".
			if (lang.equals("en")) lang += "-" + loc.getCountry();
			list.add(sys + "("+ lang +")");
		}
		return list.toArray(new String[0]);
	}

	public String[] getLocaleDateTimeStringList() {
		return getLocaleDateTimeStringList(this.timeIs24h, true);
	}
	public String[] getLocaleDateTimeStringList(boolean is24h) {
		return getLocaleDateTimeStringList(is24h, true);
	}

	/**
	 * ロケールリストの日付文字列(年月日、曜日)の取得
	 * getLocaleDateTimeStringList
	 *
	 * @return
	 */
	public String[] getLocaleDateTimeStringList(boolean is24h, boolean isBreak) {
		ArrayList<String> list= new ArrayList<String>();
		Locale loc;
		for(String key : locales.keySet()) {
			loc = locales.get(key);
			String sys = key.equals("SYSTEM") ? "(SYSTEM)" : "";
			// ロケール
			String lang = loc.getLanguage();
			if (lang.equals("en")) lang += "-" + loc.getCountry();

			// isBreak puts the time and date on separate lines. The calendar is formatted as it
			// stands, without being moved to now.
			list.add(String.format(isBreak ? "%s(%s)\n %s\n%s" : "%s(%s) %s %s",
					sys,
					lang,
					formatTime(calendar, loc, is24h),
					formatDate(calendar, this.eraName, this.yearOffset, loc, this.showWeekday)
			));
		}
		return list.toArray(new String[0]);
	}

	/**
	 * getLocaleDateTimeListAdapter:
	 * @return
	 */
	public LocaleListAdapter getLocaleDateTimeListAdapter() {
		return getLocaleDateTimeListAdapter(this.timeIs24h);
	}

	/**
	 * getLocaleDateTimeListAdapter: ロケールリストをアダプタとして取得
	 * @param is24h
	 * @return
	 */
	public LocaleListAdapter getLocaleDateTimeListAdapter(boolean is24h) {
		String[] keys = getLocaleList();
		String[] texts = getLocaleDateTimeStringList(is24h);
		ArrayList<ListEntry> list = new ArrayList<ListEntry>();
		for (int i = 0; i < keys.length; i++) {
			// Pairs each key with its text by index; this relies on both arrays coming from the
			// same keySet order.
			list.add(new ListEntry(keys[i], texts[i]));
		}
		return new LocaleListAdapter(context, list);
	}

	/**
	 * setLocale:
	 * @param key
	 */
	public void setLocale(String key) {
		// An unknown key is accepted here; later lookups then fall back or return null.
		this.localeKey = key;
	}

	/**
	 * setShowWeekday:
	 * @param showWeekday
	 */
	public void setShowWeekday(boolean showWeekday) {
		this.showWeekday = showWeekday;
	}

	/**
	 * setTimeIs24h:
	 * @param is24
	 */
	public void setTimeIs24h(boolean is24) {
		this.timeIs24h = is24;
	}

	/**
	 * setOffset:
	 * @param offset
	 * @param yearOffset
	 */
	public void setOffset(long offset, int yearOffset) {
		this.offset = offset;
		this.yearOffset = yearOffset;
	}

	/**
	 * setEraName:
	 * @param eraName 元号名
	 */
	public void setEraName(String eraName) {
		this.eraName = eraName;
	}

	/**
	 * getMillisec:
	 * @return
	 */
	public long getMillisec() {
		// Also moves the shared Calendar, so later getters format this same instant.
		return adjustedCalendar().getTimeInMillis();
	}

	/**
	 * adjustedCalendar:
	 * @return
	 */
	private Calendar adjustedCalendar() {
		long time = System.currentTimeMillis() + 10 + this.offset;
		// A negative sum, possible with a large negative offset, is clamped to the epoch.
		time = (time < 0) ? 0 : time;
		calendar.setTimeInMillis(time);
		return calendar;
	}

	/**
	 * getTime:
	 * @return
	 */
	public Time getTime() {
		if (time == null) time = new Time();
		// Copies the Calendar's current instant without moving it to now first.
		time.set(calendar.getTimeInMillis());
		return time;
	}

	/**
	 * getCurrentLocale: 現在のロケール
	 * @return
	 */
	public Locale getCurrentLocale() {
		// No fallback to "SYSTEM" here, so an unknown key yields null.
		return locales.get(localeKey);
	}

	/**
	 * updateDateTimeString:
	 */
	public void updateDateTimeString() {
		// x時ｙ分(午前・午後)のフォーマット
		Pattern timePattern = Pattern.compile("^(\\D*)?(\\d+\\:\\d+)(\\D*)$");

		Locale locale = locales.get(localeKey);
		// An unknown key falls back to the locale captured at class load.
		if (locale == null) locale = locales.get("SYSTEM");

		// Must come before formatting so every string reflects now plus the offset.
		adjustedCalendar();

		String timeStr = formatTime(calendar, locale, this.timeIs24h);
		// x時ｙ分(午前・午後)のフォーマットにあうようにパーズ
		Matcher m = timePattern.matcher(timeStr);
		if (m.find()) {
			timeString[0] = m.group(1).trim();
			timeString[1] = m.group(2).trim();
			// Example: "9:05 PM" gives "", "9:05", "PM"; "21:05" in 24-hour mode gives "",
			// "21:05", "".
			timeString[2] = m.group(3).trim();
			// The date is refreshed only together with a parsed time.
			dateString = formatDate(calendar, this.eraName, this.yearOffset, locale, this.showWeekday);
		} else {
			// On a mismatch, timeString and dateString keep their previous values.
			LogUtil.e(TAG,  "not supported string:" + timeStr);
		}
	}

	/**
	 * getDateStringWithBreaks:
	 * @return
	 */
	public String getDateStringWithBreaks() {
		Locale locale = locales.get(localeKey);
		return formatDateWithBreaks(calendar, this.eraName, this.yearOffset, locale, this.showWeekday, true);
	}

	/**
	 * 文字列のロケールフォーマットされた時間と日付の取得
	 * getDateTimeString
	 *
	 * @return
	 */
	public String getDateTimeString() {
		return getDateTimeString(" ");
	}

	public String getDateTimeString(String glue) {
		Locale locale = locales.get(localeKey);
		if (locale == null) locale = locales.get("SYSTEM");
		// The glue goes between the time and the date, a single space by default.
		return formatTime(calendar, locale, this.timeIs24h) + glue + formatDate(calendar, this.eraName, this.yearOffset, locale, this.showWeekday);
	}

	/**
	 * getTimeString:
	 * @return
	 */
	public String getTimeString() {
		Locale locale = locales.get(localeKey);
		return formatTime(calendar, locale, this.timeIs24h);
	}
	private static String formatTime(Calendar calendar, Locale locale, boolean is24) {
		// "HH:mm" is zero-padded 24-hour time; "h:mm a" adds the locale's AM/PM marker.
		String format = is24 ? "HH:mm" : "h:mm a";
		return new SimpleDateFormat(format, locale).format(calendar.getTime());
	}

	/**
	 * 日付フォーマットされた文字列の取得
	 * formatDate
	 *
	 * @param showWeekday
	 * @return
	 */
	private static String formatDate(Calendar calendar, String eraName, int yearOffset, Locale locale, boolean showWeekday) {
		// The same output without line breaks.
		return formatDateWithBreaks(calendar, eraName, yearOffset, locale, showWeekday, false);
	}

	/**
	 * 日付フォーマットされた文字列の取得
	 * formatDateWithBreaks
	 *
	 * @param showWeekday
	 * @param lineBreak 改行分挿入の有無
	 * @return
	 */
	private static String formatDateWithBreaks(Calendar calendar, String eraName, int yearOffset ,Locale locale, boolean showWeekday, boolean lineBreak) {

		// For other languages the break goes before the year text that replaces the year digits.
		String brk = lineBreak ? "\n   " : "";
		DateFormat formatter = null;
		if ("ja".equals(locale.getLanguage())) {
			brk = lineBreak ? "     \n" : "";
			formatter = new SimpleDateFormat("yyyy年"+ brk +"MM月dd日", locale);
			// The break is already inside the Japanese pattern, so it is cleared to avoid adding
			// it again at the year.
			brk = "";
		} else {
			// アメリカ 英語 Jan 3, 2006（年号は前につける） ロシア語 03.Jan.06（年号は後につける） 英語 3 Jan 06（年号は後につける）
			formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		}

		String dateStr = formatter.format(calendar.getTime()); // 2006-12-31, Dec 31, 2006 2006/12/31 2006/12/31

		// The shown year is the calendar year plus yearOffset; when that is 0 or less, no digits
		// are shown.
		int year = calendar.get(Calendar.YEAR) + yearOffset;
		String yearStr = (eraName != null && eraName.length() > 0) ? eraName +" " : "";
		// Example: eraName "X" and year 12 give "X 12"; an empty eraName gives "12"; year 0 with
		// "X" gives "X ".
		yearStr += year > 0 ? Integer.toString(year) : ""; // yearStr|yearNumberStr
		// 数字の前後の表記に空白,ドット,コンマ,スラッシュ可,.<space>数字 or 数字<space>.<space>,<space>数字 or 数字<space>,<space>数字
		if (!"ja".equals(locale.getLanguage()) &&
		    !"ko".equals(locale.getLanguage()) &&
		    !"zh".equals(locale.getLanguage()) ) {
			// The year text goes after the break, at the place the year held.
			brk += yearStr;
		} else {
			// 和暦ならば|西暦のみ
			brk = yearStr + brk;
		}

		// With a break, the pattern also takes an optional separator before the year and one
		// after. Without a break and with a positive year, only the bare digits are replaced, so
		// the punctuation stays. With no year shown, the nearby separators (年 included) go too.
		String patStr = lineBreak ?
				"[,/\\-]?\\s*"+ Integer.toString(calendar.get(Calendar.YEAR)) +"\\s*?[.,/\\-]?" :
				(year > 0) ? Integer.toString(calendar.get(Calendar.YEAR)) : "[,/\\-]?\\s*"+ Integer.toString(calendar.get(Calendar.YEAR)) +"\\s*?[.,/\\-年]?\\s*";

		Pattern pattern = Pattern.compile(patStr);
		Matcher matcher = pattern.matcher(dateStr);
		// The digits matched are always the calendar year, not the shown year, and only the first
		// match is replaced.
		dateStr = matcher.replaceFirst(brk); // 年の部分を置き換える

		// 曜日対応
		if (showWeekday) {
			// "E" gives the locale's short weekday name.
			SimpleDateFormat weekdayFormatter = new SimpleDateFormat("E", locale); // 曜日 月曜日
			// 日本,韓国,中国,以外mon. 2006/12　以外Mon. Dec. 31, 2006Mon. Jan. 3, 2006 12/31/2006
			if (!locale.getLanguage().equals("ja") &&
				!locale.getLanguage().equals("ko") &&
				!locale.getLanguage().equals("zh") ) {
				dateStr = weekdayFormatter.format(calendar.getTime()) + " "+ dateStr;
			} else {
				// Chinese, Japanese and Korean put the weekday after the date in parentheses;
				// other languages put it before.
				dateStr = dateStr + " ("+ weekdayFormatter.format(calendar.getTime()) +")";
			}
		}
		return dateStr;
	}

	/**
	 * 時の取得（フォーマット対応)
	 * getHourString
	 *
	 * @return
	 */
	public String getHourString() {
		String format = this.timeIs24h ? "HH" : "hh";
		// No locale is passed, so the default locale applies; "hh" zero-pads, e.g. hour 21 gives
		// "09".
		return new SimpleDateFormat(format).format(calendar.getTime());
	}

	// methods //////////////////////////////////////////////////////////////////// @ 分の取得
	/**
	 * 分の取得
	 * getMinutesString
	 * @return
	 */
	public String getMinutesString() {
		// Two-digit minutes.
		return new SimpleDateFormat("mm").format(calendar.getTime());
	}

	// methods //////////////////////////////////////////////////////////////////// @ 午前・午後の取得
	public String getTimeSuffixString() {
		Locale locale = locales.get(localeKey);
		if (locale == null) locale = locales.get("SYSTEM");
		// The locale's AM/PM marker.
		return new SimpleDateFormat("a", locale).format(calendar.getTime());
	}

	// methods ////////////////////////////////////////////////////////////////////////// @ 年の取得
	/**
	 * 日付の年の取得
	 * getDateYearString
	 * @return
	 */
	public String getDateYearString() {
		Locale locale = locales.get(localeKey);
		if (locale == null) locale = locales.get("SYSTEM");
		int year = this.yearOffset + calendar.get(Calendar.YEAR);
		String yearStr = (eraName != null && eraName.length() > 0) ? eraName +" " : "";
		yearStr += year > 0 ? Integer.toString(year) : ""; // yearStr|yearNumberStr
		// The same year rule as formatDateWithBreaks, with 年 added for Japanese.
		if ("ja".equals(locale.getLanguage())) yearStr += "年";
		return yearStr;
	}

	/**
	 * 日付の月の取得
	 * getDateMonthString
	 * @return
	 */
	public String getDateMonthString() {
		Locale locale = locales.get(localeKey);
		if (locale == null) locale = locales.get("SYSTEM");
		SimpleDateFormat formatter;
		if ("ja".equals(locale.getLanguage())) {
			formatter = new SimpleDateFormat("MM月", locale);
		} else {
			// Japanese gets a numeric month with 月; others get the short month name.
			formatter = new SimpleDateFormat("MMM", locale);
		}
		return formatter.format(calendar.getTime());
	}

	/**
	 * 日付の日の取得
	 * getDateDayString
	 * @return
	 */
	public String getDateDayString() {
		Locale locale = locales.get(localeKey);
		if (locale == null) locale = locales.get("SYSTEM");
		SimpleDateFormat formatter;
		if ("ja".equals(locale.getLanguage())) {
			formatter = new SimpleDateFormat("dd日", locale);
		} else {
			// Two-digit day of month.
			formatter = new SimpleDateFormat("dd", locale);
		}
		return formatter.format(calendar.getTime());
	}

	/**
	 * 日付の曜日の取得
	 * getDateWeekdayString
	 * @return
	 */
	public String getDateWeekdayString() {
		Locale locale = locales.get(localeKey);
		if (locale == null) locale = locales.get("SYSTEM");
		SimpleDateFormat formatter;
		// Parentheses here match the weekday placement in formatDateWithBreaks.
		if ("ja".equals(locale.getLanguage()) || "ko".equals(locale.getLanguage()) || "zh".equals(locale.getLanguage())) {
			formatter = new SimpleDateFormat("(E)", locale);
		} else {
			formatter = new SimpleDateFormat("E", locale);
		}
		return formatter.format(calendar.getTime());
	}

	// Inner Class /////////////////////////////////////////////////////////////////////////////////
	/**
	 * ロケール リスト
	 * LocaleListAdapter
	 */
	public static class LocaleListAdapter extends ArrayAdapter<ListEntry>{
		/**
		 * No position equals MIN_VALUE, so no row is checked until setSelectPosition is called.
		 */
		int selectPosition = Integer.MIN_VALUE;
		
		/**
		 * LocaleListAdapter:
		 * @param context
		 * @param entries
		 */
		public LocaleListAdapter(Context context, List<ListEntry> entries){
			// ArrayAdapter puts each entry's toString into text1 of this row layout.
			super(context, R.layout.selectable_list_item_layout, R.id.text1, entries);
		}

		/**
		 * 選択アイテムの設定
		 * setSelectPosition
		 *
		 * @param position
		 */
		public void setSelectPosition(int position) {
			selectPosition = position;
		}

		/**
		 * @override getView:
		 * @param position
		 * @param convertView
		 * @param parent
		 * @return
		 */
		@Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter creates or reuses the row and sets its text.
			LinearLayout parentView= (LinearLayout)super.getView(position, convertView, parent);
			if(parentView == null){
				return parentView;
			}
			TextView text1View = (TextView)parentView.findViewById(R.id.text1);
			if(text1View!=null){
				text1View.setTextColor(Color.BLACK);
				// Check state is set on every bind, because a reused row would otherwise keep an
				// earlier row's check.
				if(selectPosition == position) { 
					((CheckedTextView) text1View).setChecked(true);
				} else {
					((CheckedTextView) text1View).setChecked(false);
				}
			}

			// エントリ取得
			@SuppressWarnings("unused")
			ListEntry entry = getItem(position);
			return parentView;
		 }
	}

	/**
	 * リストエントリ
	 * ListEntry
	 */
	public static class ListEntry extends Pair<String, String> {
		/**
		 * ListEntry:
		 * @param code
		 * @param descriptions
		 */
		public ListEntry(String code, String descriptions){
			// first is the locale key, second is the display text.
			super(code, descriptions);
		}

		/**
		 * @override toString:
		 */
		@Override
		public String toString(){
			// Returns the display text, which the adapter shows in the row.
			return String.format("%s", second);
		}

		/**
		 * @override equals:
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Pair)) {
				return false;
			}
			Pair<?, ?> p = (Pair<?, ?>)obj;
			// Equality compares keys only, so adapter lookups such as getPosition match by locale
			// key whatever the text.
			return (first.equals(p.first));
		}
	}
}
