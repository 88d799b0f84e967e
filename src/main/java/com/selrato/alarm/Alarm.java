/*
 * Represents one alarm row and carries it between the provider's cursor, a Parcel and the list and
 * alert screens. Columns fixes the projection, and the cursor constructor reads that projection by
 * position. writeToParcel and the private Parcel constructor must keep the same field order, since
 * a Parcel carries no field names. DaysOfWeek holds the repeat bits and turns them into the number
 * of days a scheduler adds to reach the next day the alarm rings.
 */
package com.selrato.alarm;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.Settings;

import java.util.Calendar;

/**
 * One alarm of a widget, as stored by AlarmProvider. Its time is kept in the widget's own time.
 */
public final class Alarm implements Parcelable {

	/** Anything that knows which widget it works for. */
	public interface HasWidgetId {
		int getWidgetId();
	}

	/** The columns of the alarm table. */
	public static class Columns implements BaseColumns {
		public static final String AUTHORITY = "com.selrato.myowncalendar.alarm";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarm");

		public static final String HOUR = "hour";
		public static final String MINUTES = "minutes";
		/** repeat days, a DaysOfWeek bit set */
		public static final String DAYS_OF_WEEK = "daysofweek";
		/** the next alert in widget time for an alarm that does not repeat, else 0 */
		public static final String ALARM_TIME = "alarmtime";
		public static final String ENABLED = "enabled";
		/** ringtone uri */
		public static final String ALERT = "alert";
		public static final String WIDGET_ID = "widget_id";

		/**
		 * SQL applies ASC only to minutes; hour sorts ascending by default, so rows come out in
		 * time-of-day order.
		 */
		public static final String DEFAULT_SORT_ORDER = HOUR + ", " + MINUTES + " ASC";

		/**
		 * The cursor constructor reads these by position, 0 to 7, so reordering or inserting a
		 * column here must be matched there.
		 */
		public static final String[] ALARM_QUERY_COLUMNS = {
				_ID, HOUR, MINUTES, DAYS_OF_WEEK, ALARM_TIME, ENABLED, ALERT, WIDGET_ID };
	}

	public int id;
	public boolean enabled;
	public int hour;
	public int minutes;
	public DaysOfWeek daysOfWeek;
	/**
	 * Widget time in milliseconds. A repeating or disabled row stores 0 here, and Alarms may put
	 * the snooze time in its place before scheduling.
	 */
	public long time;
	public Uri alert;
	public int widget_id;

	/** A new, disabled alarm at 7:00 every day with the default alarm sound. */
	public Alarm(int widgetId) {
		// -1 marks an alarm that is not yet in the provider; addAlarm replaces it with the id of
		// the inserted row. minutes and time stay 0 and enabled stays false.
		id = -1;
		hour = 7;
		daysOfWeek = new DaysOfWeek(DaysOfWeek.EVERY_DAY);
		alert = Settings.System.DEFAULT_ALARM_ALERT_URI;
		widget_id = widgetId;
	}

	/** Reads the current row of a cursor made with Columns.ALARM_QUERY_COLUMNS. */
	public Alarm(Cursor c) {
		id = c.getInt(0);
		hour = c.getInt(1);
		minutes = c.getInt(2);
		daysOfWeek = new DaysOfWeek(c.getInt(3));
		time = c.getLong(4);
		// Any stored value other than 1 reads as disabled.
		enabled = c.getInt(5) == 1;
		String alertString = c.getString(6);
		// Alarms.createContentValues writes an empty string for a null alert, and that reads back
		// here as the default alarm sound. So an alarm read from the provider never has a null
		// alert.
		alert = alertString == null || alertString.length() == 0
				? Settings.System.DEFAULT_ALARM_ALERT_URI : Uri.parse(alertString);
		widget_id = c.getInt(7);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Unlike the cursor
	 * constructor, this one keeps a null alert as null.
	 */
	private Alarm(Parcel p) {
		id = p.readInt();
		enabled = p.readInt() == 1;
		hour = p.readInt();
		minutes = p.readInt();
		daysOfWeek = new DaysOfWeek(p.readInt());
		time = p.readLong();
		String alertString = p.readString();
		alert = alertString == null ? null : Uri.parse(alertString);
		widget_id = p.readInt();
	}

	public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
		@Override
		public Alarm createFromParcel(Parcel p) {
			return new Alarm(p);
		}

		@Override
		public Alarm[] newArray(int size) {
			return new Alarm[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no content flags.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(id);
		p.writeInt(enabled ? 1 : 0);
		p.writeInt(hour);
		p.writeInt(minutes);
		p.writeInt(daysOfWeek.getCoded());
		p.writeLong(time);
		// Writes null for a null alert so the reader can tell it apart from a real uri.
		p.writeString(alert == null ? null : alert.toString());
		p.writeInt(widget_id);
	}

	@Override
	public String toString() {
		return "Alarm{id=" + id + ", widget_id=" + widget_id + ", enabled=" + enabled + ", "
				+ hour + ":" + minutes + ", days=" + daysOfWeek.getCoded() + ", time=" + time
				+ ", alert=" + alert + "}";
	}

	/**
	 * The days an alarm repeats on, one bit a day: bit 0 is Monday, bit 6 Sunday. No bit set means
	 * the alarm rings once.
	 */
	public static final class DaysOfWeek {
		/**
		 * The low seven bits, bit 0 through bit 6: every day from Monday to Sunday.
		 */
		public static final int EVERY_DAY = 0x7f;

		private final int mDays;

		public DaysOfWeek(int days) {
			mDays = days;
		}

		public int getCoded() {
			return mDays;
		}

		public boolean isRepeatSet() {
			return mDays != 0;
		}

		/**
		 * getNextAlarm:
		 * @param c the day the alarm would ring on
		 * @return the days to add to c to reach a day the alarm repeats on (0 when c is one), or
		 *         -1 when the alarm does not repeat
		 */
		public int getNextAlarm(Calendar c) {
			// A zero bit set is a one-time alarm, which has no repeat day to find.
			if (mDays == 0) {
				return -1;
			}
			// Calendar counts from Sunday = 1; here Monday is 0
			int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			int dayCount = 0;
			// Steps forward from today until a set bit is found. Example: only Monday is set and c
			// is a Saturday, so today is 5; bits 5 and 6 are clear and bit (5+2)%7 = 0 is set,
			// which returns 2. The bound of 7 ends the loop when no bit from 0 to 6 is set, and
			// then it returns 7.
			while (dayCount < 7 && (mDays & (1 << ((today + dayCount) % 7))) == 0) {
				dayCount++;
			}
			return dayCount;
		}
	}
}
