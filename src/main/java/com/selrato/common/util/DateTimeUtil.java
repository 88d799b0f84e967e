/*
 * Converts between clock times, second offsets and Calendars, and formats dates and times for
 * display. One encoding is seconds past UTC midnight: getTimeSec produces it and getTimeFromSec
 * turns it back into today's clock time. The other is signed seconds from the current moment,
 * produced by the difference methods and turned back into a Calendar or Time by the FromDifference
 * methods. Formatting either follows the device's Android date and time settings or uses fixed
 * SimpleDateFormat patterns chosen by flags and locale.
 */
package com.selrato.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.Time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SimpleDateFormat")
public class DateTimeUtil {
	private DateTimeUtil(){}
	/**
	 * Products stay in int up to day_msec (86,400,000); year_msec needs the 365L so the last
	 * multiply runs in long, since 31,536,000,000 would overflow an int.
	 */
	public static final long hour_msec = (1000 * 60 * 60);
	public static final long day_msec = (1000 * 60 * 60 * 24);
	public static final long year_msec = (1000 * 60 * 60 * 24 * 365L);
	public static long getTimeSec(int hourOfDay, int minute)
	{
		Calendar cal = Calendar.getInstance();
		// Cleared, so the date is the epoch day and the hour and minute are read in the default
		// zone.
		cal.clear();
		cal.setTimeZone(TimeZone.getDefault());
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		long numSecond = cal.getTimeInMillis();
		// Epoch milliseconds modulo one day give seconds past UTC midnight. Example: 09:00 in a
		// UTC+9 zone is midnight UTC, giving 0; 08:00 there is -3,600,000 ms, and Java's remainder
		// keeps the sign, giving -3600.
		numSecond = Math.round((numSecond % day_msec) / 1000.0);
		new StringBuilder().append("getTimeSec(").append(numSecond).append("):")
				.append(hourOfDay).append(":").append(minute);
		return numSecond;
	}
	public static Calendar getTimeFromSec(long sec)
	{
		Calendar cal = Calendar.getInstance();
		Calendar utcCal = Calendar.getInstance();
		cal.clear();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Today's date, read in the default zone, is set as midnight UTC before the offset is
		// added.
		cal.set(utcCal.get(Calendar.YEAR), utcCal.get(Calendar.MONTH), utcCal.get(Calendar.DAY_OF_MONTH));
		cal.add(Calendar.SECOND, (int)sec);
		// Reading a field makes Calendar fix the time from its UTC fields now, since switching the
		// zone first would reinterpret them in the default zone; the same instant then reads as
		// local time, so getTimeFromSec(0) in UTC+9 reads 09:00.
		cal.get(Calendar.HOUR_OF_DAY);
		cal.setTimeZone(TimeZone.getDefault());
		new StringBuilder().append("getTimeFromSec (").append(sec).append("):")
				.append(cal.get(Calendar.HOUR_OF_DAY)).append(":").append(cal.get(Calendar.MINUTE));
		return cal;
	}
	public static long getDateDifferenceSec(int year, int month, int day)
	{
		Calendar alarm = Calendar.getInstance();//systemTimezone
		Calendar now = Calendar.getInstance();//systemTimezone
		new StringBuilder().append("calc date:").append(year).append(",").append(month).append(",").append(day).append(",");
		// alarm keeps the current time of day and only its date changes; month is 0-based as
		// Calendar expects.
		alarm.set(year,month,day);
		long numSecond = alarm.getTimeInMillis() - now.getTimeInMillis();
		// Adding 100 ms before integer division lets a difference up to 100 ms short of a whole
		// second count as that second: 2,999,950 ms gives 3000. Past dates give negative values,
		// which truncate toward zero.
		numSecond = (numSecond + 100) / 1000;
		return numSecond;
	}
	public static Calendar getDateFromDifferenceSec(long sec)
	{
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now.getTimeInMillis() + (sec*1000));
		return cal;
	}
	public static String getDateString(Context context,int year, int month, int day)
	{
		Calendar cal = Calendar.getInstance();
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

		cal.set(year,month,day);

		return dateFormat.format(cal.getTime());
	}
	public static String getDateString(Context context,int month, int day)
	{
		Calendar cal = Calendar.getInstance();
		String yearString = Integer.toString(cal.get(Calendar.YEAR));

		String dateString = getDateString(context,cal.get(Calendar.YEAR),month,day);
		// The current year, with an optional slash on each side, is removed once, so a
		// month/day/year string loses /year; separators other than slashes stay in place.
		Pattern pt = Pattern.compile("/?"+yearString+"/?");
		Matcher m = pt.matcher(dateString);

		return m.replaceFirst("");
	}
	public static long getTimeDifferenceSec(int hourOfDay, int minute)
	{
		return getTimeDifferenceSec(hourOfDay,minute,false);
	}
	public static long getTimeDifferenceSec(int hourOfDay, int minute, boolean cutSecond)
	{
		Calendar alarm = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		new StringBuilder().append("calc time:").append(hourOfDay).append(":").append(minute);
		alarm.set(Calendar.HOUR_OF_DAY, hourOfDay);
		alarm.set(Calendar.MINUTE, minute);
		// Without cutSecond the alarm keeps now's seconds; milliseconds are kept in both cases and
		// cancel in the difference. A time already past today gives a negative count, not one for
		// tomorrow.
		if(cutSecond)alarm.set(Calendar.SECOND,0);
		long numSecond = alarm.getTimeInMillis() - now.getTimeInMillis();
		numSecond = (numSecond + 100) / 1000;
		return numSecond;
	}
	public static Calendar getTimeFromDifferenceSec(long sec)
	{
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now.getTimeInMillis() + (sec*1000));
		return cal;
	}
	public static Calendar getTimeFromDifferenceMSec(long msec)
	{
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now.getTimeInMillis() + msec);
		return cal;
	}

	public static Time getAndroidTimeFromDifferenceSec(long sec)
	{
		Time tm = new Time();
		tm.setToNow();
		tm.set(tm.toMillis(true) + (sec*1000));
		return tm;
	}

	public static boolean LocaleIsAsia(Locale locale)
	{

		// Exact Locale equality, so language and country must both match: ja_JP matches, plain ja
		// does not.
		if(locale.equals(Locale.JAPAN)||locale.equals(Locale.KOREA)||locale.equals(Locale.CHINA))
		{
			return true;
		}
		return false;
	}
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	public static String getTimeString(Context context, int hourOfDay, int minute, int second, int millsecond) {

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);

		// Formats with the fixed 24-hour HH:mm:ss pattern rather than the device setting.
		return getTimeString(context,cal,true);
	}
	public static String getTimeString(Context context,Calendar cal) {
		return getTimeString(context,cal,false);
	}
	public static String getTimeString(Context context,Calendar cal,boolean forceNoAMPM){

		java.text.DateFormat timeFormat;

		if(forceNoAMPM){
			timeFormat = DateTimeUtil.timeFormat;
		}else {
			// Follows the device's 12- or 24-hour setting through android.text.format.DateFormat.
			timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		}

		return timeFormat.format(cal.getTime());
	}
	public static String getTimeString(Context context, int hourOfDay, int minute) {

		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		Calendar cal = Calendar.getInstance();

		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);

		return getTimeString(context,cal,false);
	}
	public static String getTimeString(Calendar cal,Locale locale,boolean forceNoAMPM,boolean forceSecond){

		DateFormat timeFormat;
		String format;

		// forceNoAMPM gives a 24-hour clock; otherwise locales accepted by LocaleIsAsia put the
		// AM/PM marker before the time and others after it.
		if(forceNoAMPM){
			if(forceSecond) format = "HH:mm:ss";
			else format = "HH:mm";
		}else if (DateTimeUtil.LocaleIsAsia(locale)) {
				if(forceSecond) format = "a h:mm:ss";
				else format = "a h:mm";
		} else {
				if(forceSecond) format = "h:mm:ss a";
				else format = "h:mm a";
		}
		timeFormat = new SimpleDateFormat(format,locale);

		return timeFormat.format(cal.getTime());
	}
	public static String getTimeString(Context context, int hourOfDay, int minute,boolean forceNoAMPM) {

		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		Calendar cal = Calendar.getInstance();

		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		// The configured locale decides where the AM/PM marker goes, and seconds are never shown.
		Locale locale = context.getResources().getConfiguration().locale;

		return getTimeString(cal,locale,forceNoAMPM,false);
	}
	public static String getDateTimeString(Context context,Calendar calendar,boolean lineBreak){
		java.text.DateFormat timeFormat;
		java.text.DateFormat dateFormat;
		String timeString;
		String dateTimeString;

		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
		timeString = timeFormat.format(calendar.getTime());
		dateTimeString = dateFormat.format(calendar.getTime());
		// Medium-format date first, then the device-format time on a new line or after a space.
		if(lineBreak){
			dateTimeString += ("\n"+timeString);
		}else{
			dateTimeString += (" "+timeString);
		}
		return dateTimeString;
	}
}
