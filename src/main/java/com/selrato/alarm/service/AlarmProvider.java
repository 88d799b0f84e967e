/*
 * A content provider over one SQLite table that holds the alarms of all widgets, each row tagged
 * with its widget id. The UriMatcher tells a collection uri from a single-row uri. The where and
 * whereArgs helpers fold the row id into the caller's selection, so query, update and delete share
 * one path. Every write notifies observers of the uri it touched, and query registers the same uri
 * on its cursor so readers see those changes. createDefaultAlarm goes through insert, so the
 * notification also fires for default rows.
 */
package com.selrato.alarm.service;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.selrato.alarm.Alarm;

/**
 * Stores the alarms of every widget in SQLite, under Alarm.Columns.CONTENT_URI (all alarms) and
 * CONTENT_URI/id (one alarm).
 */
public class AlarmProvider extends ContentProvider {

	private static final String TABLE = "alarms";
	private static final int ALARMS = 1;
	private static final int ALARMS_ID = 2;
	/**
	 * Holds the two uri shapes; anything else makes where throw IllegalArgumentException.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(Alarm.Columns.AUTHORITY, "alarm", ALARMS);
		sURIMatcher.addURI(Alarm.Columns.AUTHORITY, "alarm/#", ALARMS_ID);
	}

	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Version 1 of "alarms.db"; onCreate runs only when the file does not exist yet.
			super(context, "alarms.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (" + Alarm.Columns._ID + " INTEGER PRIMARY KEY, "
					+ Alarm.Columns.HOUR + " INTEGER, " + Alarm.Columns.MINUTES + " INTEGER, "
					+ Alarm.Columns.DAYS_OF_WEEK + " INTEGER, " + Alarm.Columns.ALARM_TIME + " INTEGER, "
					+ Alarm.Columns.ENABLED + " INTEGER, " + Alarm.Columns.ALERT + " TEXT, "
					+ Alarm.Columns.WIDGET_ID + " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/** Adds a first, disabled alarm for a widget that has none. */
	public void createDefaultAlarm(int widgetId) {
		String[] args = { Integer.toString(widgetId) };
		// The row is inserted only when the widget has no rows, so repeated calls for the same
		// widget add one alarm at most.
		if (DatabaseUtils.queryNumEntries(mOpenHelper.getReadableDatabase(), TABLE,
				Alarm.Columns.WIDGET_ID + "=?", args) == 0) {
			Alarm alarm = new Alarm(widgetId);
			// Sized for the seven puts below; the _id column is left out so SQLite assigns it.
			ContentValues values = new ContentValues(7);
			values.put(Alarm.Columns.HOUR, alarm.hour);
			values.put(Alarm.Columns.MINUTES, alarm.minutes);
			values.put(Alarm.Columns.DAYS_OF_WEEK, alarm.daysOfWeek.getCoded());
			// A new row always starts disabled with alarm time 0, whatever the Alarm defaults are;
			// hour, minutes, days and alert come from new Alarm(widgetId).
			values.put(Alarm.Columns.ALARM_TIME, 0);
			values.put(Alarm.Columns.ENABLED, 0);
			values.put(Alarm.Columns.ALERT, alarm.alert.toString());
			values.put(Alarm.Columns.WIDGET_ID, widgetId);
			insert(Alarm.Columns.CONTENT_URI, values);
		}
	}

	/** @return the selection, narrowed to the row of an id uri */
	private static String where(Uri uri, String selection) {
		switch (sURIMatcher.match(uri)) {
			case ALARMS:
				return selection;
			case ALARMS_ID:
				String byId = Alarm.Columns._ID + "=?";
				// For example, uri .../alarm/5 with selection "enabled=1" gives "_id=? AND
				// (enabled=1)". The parentheses keep an OR in the caller's selection from escaping
				// the id test.
				return selection == null ? byId : byId + " AND (" + selection + ")";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** @return the selection arguments, with the id of an id uri first */
	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (sURIMatcher.match(uri) != ALARMS_ID) {
			return selectionArgs;
		}
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		// The id goes first because the id placeholder comes first in where; with .../alarm/5 and
		// args ["1"] the result is ["5", "1"].
		args[0] = Long.toString(ContentUris.parseId(uri));
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE, projection,
				where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
		// Cursors on this uri are told of the notifyChange calls that insert, update and delete
		// make.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return sURIMatcher.match(uri) == ALARMS_ID ? "vnd.android.cursor.item/alarms"
				: "vnd.android.cursor.dir/alarms";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rows can be added only through the collection uri, never through an id uri.
		if (sURIMatcher.match(uri) != ALARMS) {
			throw new IllegalArgumentException("Cannot insert into URI " + uri);
		}
		long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
		// The notification and the returned uri name the new row, not the collection;
		// SQLiteDatabase.insert gives -1 when the row cannot be added.
		Uri newUri = ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(newUri, null);
		return newUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		// Observers are notified even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(TABLE, where(uri, selection),
				whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
