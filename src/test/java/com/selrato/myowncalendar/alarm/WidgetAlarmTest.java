/*
 * Robolectric tests that drive widget alarms end to end and check where each one lands in system
 * time. setUp pins the system clock at 10:00 on 1 June 2024, and every expected trigger time is
 * built with at() from that fixed day. Each test first stores widget preferences through
 * SettingsPages.prefs, such as time_offset_sec, snooze_duration or auto_silence. It then acts
 * through the settings activity, the shadow alarm manager, the alert activity or a broadcast.
 * Results are read back from the stored rows via widgetAlarms or Alarms.getAlarm, and from the
 * single ALARM_ALERT_ACTION entry that alarmAlert finds.
 */
package com.selrato.myowncalendar.alarm;

import static com.selrato.myowncalendar.SettingsPages.idle;
import static com.selrato.myowncalendar.SettingsPages.prefs;
import static com.selrato.myowncalendar.SettingsPages.putWidget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.selrato.alarm.Alarm;
import com.selrato.alarm.app.AlarmAppImpl;
import com.selrato.alarm.app.Alarms;
import com.selrato.alarm.service.UIReceiver;
import com.selrato.common.preference.PreferenceListFragment;
import com.selrato.common.widget.multiwaveview.GlowPadView;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.MyOwnCalendarProvider2_2;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingFragmentActivity;
import com.selrato.myowncalendar.preference.AlarmClockFragment;
import com.selrato.myowncalendar.preference.PreferenceControl;
import com.selrato.myowncalendar.widget.CustomAlarmTimePickerDialogFragment;
import com.selrato.myowncalendar.widget.WidgetViewControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The alarms of a widget through the app: its alarm list in the settings, the alarm manager, the
 * alert screen and the snooze receiver. Widget time is system time plus the widget's offset
 * (time_offset_sec); each test uses its own widget ids (the provider keeps its views in a static
 * map).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.selrato.myowncalendar", "com.selrato.alarm"})
public class WidgetAlarmTest {
	// The Robolectric application; every helper resolves content, system services and activities
	// through it.
	private final Context context = RuntimeEnvironment.getApplication();
	// Tests write alarms through this object and read stored rows back through it, so what they
	// check is what it persisted.
	private final Alarms alarms = AlarmAppImpl.getAlarmInstance();
	// Assigned in setUp. alarmAlert scans its schedule, and tests fire entries through it to
	// simulate an alert going off.
	private ShadowAlarmManager alarmManager;

	/** local time on a day of June 2024 */
	private static long at(int day, int hour, int minute) {
		// clear() zeroes seconds and milliseconds, so the result compares exactly with a trigger
		// time; for example, at(1, 10, 30) is 10:30:00.000 local time on the 1st.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.JUNE, day, hour, minute);
		return c.getTimeInMillis();
	}

	@Before
	public void setUp() {
		// Fixes "now" at 10:00 on the 1st; every offset example in the tests is worked from this,
		// e.g. a +2h widget shows 12:00.
		SystemClock.setCurrentTimeMillis(at(1, 10, 0));
		alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// the list adds an alarm in an AsyncTask
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** The widget's alarms as stored. */
	private List<Alarm> widgetAlarms(int widgetId) {
		// The rows come back in cursor order; tests take index 0 as the widget's default alarm and
		// index 1 as the alarm they added.
		List<Alarm> list = new ArrayList<Alarm>();
		Cursor cursor = alarms.getWidgetAlarmsCursor(context.getContentResolver(), widgetId);
		while (cursor.moveToNext()) {
			list.add(new Alarm(cursor));
		}
		// Closed once every row has been copied into Alarm objects, so the returned list does not
		// depend on the cursor.
		cursor.close();
		return list;
	}

	// Builds an enabled alarm in widget time for the given widget. days is passed unchanged to
	// DaysOfWeek, and the tests treat 0 as a one-shot alarm. The returned object is what tests
	// later use for its id.
	private Alarm addAlarm(int widgetId, int hour, int minutes, int days) {
		Alarm alarm = new Alarm(widgetId);
		alarm.hour = hour;
		alarm.minutes = minutes;
		alarm.daysOfWeek = new Alarm.DaysOfWeek(days);
		alarm.enabled = true;
		alarms.addAlarm(context, alarm);
		return alarm;
	}

	/** the alert that Alarms set in the alarm manager (the widgets' ticks are there too), or null */
	private ShadowAlarmManager.ScheduledAlarm alarmAlert() {
		// The same manager also holds the widgets' own ticks, so entries are told apart by the
		// action of the saved intent. The first alert match is returned.
		for (ShadowAlarmManager.ScheduledAlarm a : alarmManager.getScheduledAlarms()) {
			if (Alarms.ALARM_ALERT_ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		// No alert scheduled; tests assert this after deleting alarms or when no live widget owns
		// an alarm.
		return null;
	}

	/** the alarm list as the snooze notification opens it */
	private AlarmClockFragment openAlarmList(Alarm alarm) {
		// The Alarm travels as the "intent.extra.alarm" extra. setup() runs the activity through
		// resume, and idle() lets posted work finish so the tagged fragment exists before the
		// lookup.
		SettingFragmentActivity activity = Robolectric.buildActivity(SettingFragmentActivity.class,
				new Intent(context, SettingFragmentActivity.class).putExtra("intent.extra.alarm", alarm)).setup().get();
		idle();
		return (AlarmClockFragment) activity.getSupportFragmentManager().findFragmentByTag("list_fragment");
	}

	private static View row(AlarmClockFragment list, int index) {
		// getChildAt counts only the rows currently laid out, so an index works only while that
		// row is on screen.
		return ((ListView) list.getView().findViewById(R.id.alarms_list)).getChildAt(index);
	}

	private static void setTime(AlarmClockFragment list, int hour, int minute) {
		// The dialog must already be open, either from the add menu item or from a row's time
		// view. Setting the time and pressing the positive button commits it as a user would, and
		// idle() runs the save and the rescheduling.
		TimePickerDialog dialog = (TimePickerDialog) ((CustomAlarmTimePickerDialogFragment)
				list.getChildFragmentManager().findFragmentByTag("time_dialog")).getDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Drags the alert screen's glow pad handle from its centre onto a target. */
	private static void drag(CustomAlarmAlertFullScreen screen, int target) {
		// The pad must already be laid out, because the gesture starts at half its width and
		// height.
		GlowPadView pad = (GlowPadView) screen.findViewById(R.id.glowpad_view);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 2f, 0));
		for (int action : new int[] { MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// MOVE and UP both land on the target's coordinates as reported by the pad, which
			// completes a grab-and-release onto that target.
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, action, pad.getTargetX(target), pad.getTargetY(target), 0));
		}
		idle();
	}

	// Depth-first, in child order: the root itself is returned when it matches, otherwise the
	// first match below it, or null when none is found.
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		// Leaves that are not ViewGroups fail the instanceof test on the first pass, so the loop
		// body never runs for them.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static ListView latestDialogList() {
		// Searches the decor view of the newest dialog for its first ListView; this needs a dialog
		// to have been shown.
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
	}

	private static void click(ListView list, int position) {
		// A fresh row view comes from the adapter, and the position doubles as the item id. idle()
		// then lets the click's handling run.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	@SuppressWarnings("unchecked")
	private static void click(ListView list, String item) {
		// The adapter must be an ArrayAdapter of strings; the item is matched by its label, e.g.
		// "sounds/".
		click(list, ((ArrayAdapter<String>) list.getAdapter()).getPosition(item));
	}

	// Jobs ////////////////////////////////////////////////////////////////////////////////////////

	@Test
	public void alarmAddedInTheWidgetsListIsSetAtTheWidgetsTime() {
		// The click intent of widget 41 opens the settings for that widget; the +2h offset means
		// the widget shows 12:00 at system 10:00.
		Intent click = putWidget(41).getClickIntent();
		prefs(41).edit().putLong("time_offset_sec", 2 * 3600).commit();
		SettingFragmentActivity activity = Robolectric.buildActivity(SettingFragmentActivity.class, click).setup().get();
		idle();
		PreferenceListFragment menu = (PreferenceListFragment) activity.getSupportFragmentManager().findFragmentByTag("settings_menu");
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			// The menu is searched by preference key rather than by position, and the matching
			// entry opens the alarm submenu.
			if ("subcategory_alarm".equals(((Preference) entries.getItemAtPosition(i)).getKey())) {
				shadowOf(entries).performItemClick(i);
			}
		}
		idle();
		AlarmClockFragment list = (AlarmClockFragment) activity.getSupportFragmentManager().findFragmentByTag("submenu_fragment");

		// The add item opens the time dialog that setTime then fills in.
		shadowOf(activity).clickMenuItem(R.id.menu_item_add_alarm);
		idle();
		setTime(list, 12, 30);

		// Index 1, because index 0 is the default alarm the widget already had.
		Alarm added = widgetAlarms(41).get(1);
		assertEquals(12, added.hour);
		assertEquals(30, added.minutes);
		assertTrue(added.enabled);
		// 12:30 on the widget's clock is 10:30 on the system's
		assertEquals(at(1, 10, 30), alarmAlert().triggerAtTime);
		// From 10:00 to 10:30 is a 30-minute gap; either count is accepted, so the test does not
		// depend on how the message rounds it.
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.matches("Alarm set for (29|30) minutes from now\\."));
	}

	@Test
	public void firedAlarmShowsTheWidgetsClockAndSnoozesInWidgetTime() {
		WidgetViewControl widget = putWidget(42);
		// With a +2h offset and a 5-minute snooze, the 12:30 everyday alarm falls due at 10:30
		// system time.
		prefs(42).edit().putLong("time_offset_sec", 2 * 3600).putString("snooze_duration", "5").commit();
		addAlarm(42, 12, 30, Alarm.DaysOfWeek.EVERY_DAY);

		// The clock moves to the trigger time before firing, so the alert sees itself as due now.
		SystemClock.setCurrentTimeMillis(at(1, 10, 30));
		alarmManager.fireAlarm(alarmAlert());
		idle();
		// The activity the alert started is rebuilt from its intent, so the screen gets the same
		// extras the real one would.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		CustomAlarmAlertFullScreen screen = Robolectric.buildActivity(CustomAlarmAlertFullScreen.class, started).setup().get();
		ImageView clock = (ImageView) screen.findViewById(R.id.clockImage);
		assertEquals(widget.getClockBitmap(), ((BitmapDrawable) clock.getDrawable()).getBitmap());
		// The screen shows the widget's time, 12:30, not the system's 10:30.
		assertEquals("12:30 PM", ((TextView) screen.findViewById(R.id.digitalClock)).getText().toString());

		// Snooze is measured from this instant: 5 × 60 × 1000 ms later.
		long now = ShadowSystem.currentTimeMillis();
		drag(screen, CustomAlarmAlertFullScreen.TARGET_SNOOZE);
		assertEquals(now + 5 * 60 * 1000, alarmAlert().triggerAtTime);
		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		// Snoozing posts exactly one notification.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// A second screen from the same intent; dismissing it moves the everyday alarm to the next
		// day's 10:30 system time and clears the snooze notification.
		screen = Robolectric.buildActivity(CustomAlarmAlertFullScreen.class, started).setup().get();
		drag(screen, CustomAlarmAlertFullScreen.TARGET_DISMISS);
		assertEquals(at(2, 10, 30), alarmAlert().triggerAtTime);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void listEditsTheTimeAndDeletesFromTheActionMode() {
		putWidget(43);
		// With a -1h offset the widget shows 9:00 at system 10:00, so the stored 9:00 alarm is due
		// now.
		prefs(43).edit().putLong("time_offset_sec", -3600).commit();
		Alarm alarm = addAlarm(43, 9, 0, Alarm.DaysOfWeek.EVERY_DAY);
		AlarmClockFragment list = openAlarmList(alarm);

		// row 0 is the widget's default alarm at 7:00
		row(list, 1).findViewById(R.id.alarm_time).performClick();
		idle();
		// the widget shows 9:00: 9:30 is ahead of it, though behind the system's clock
		setTime(list, 9, 30);
		assertEquals(30, alarms.getAlarm(context.getContentResolver(), alarm.id).minutes);
		// 9:30 on the widget is 9:30 + 1h = 10:30 on the system clock.
		assertEquals(at(1, 10, 30), alarmAlert().triggerAtTime);

		// The long press opens the action mode whose delete item is looked up in the activity's
		// decor view.
		row(list, 1).performLongClick();
		idle();
		list.getActivity().getWindow().getDecorView().findViewById(R.id.menu_item_delete_alarm).performClick();
		idle();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Only the default alarm remains, and the assertion below shows that no alert is scheduled
		// for it.
		assertEquals(1, widgetAlarms(43).size());
		assertNull(alarmAlert());
	}

	@Test
	public void ringtoneIsChosenFromTheListAndAFileCanBeAdded() throws Exception {
		putWidget(44);
		// Every media source reports a 1000 ms duration, so the empty file below can be used as a
		// sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		File dir = new File(Environment.getExternalStorageDirectory(), "sounds");
		dir.mkdirs();
		File bell = new File(dir, "bell.ogg");
		bell.createNewFile();
		// The stored alert and the added-ringtone list are both expected to hold this file URI.
		String added = Uri.fromFile(bell).toString();
		Alarm alarm = widgetAlarms(44).get(0);
		AlarmClockFragment list = openAlarmList(alarm);

		row(list, 0).findViewById(R.id.alarm_ringtone).performClick();
		idle();
		ListView ringtones = latestDialogList();
		// the last entry opens the file dialog
		click(ringtones, 1);
		ListView files = latestDialogList();
		// Navigates into the folder by its label and then picks the file, which both assigns it
		// and adds it to the extra list.
		click(files, "sounds/");
		click(files, "bell.ogg");
		assertEquals(added, alarms.getAlarm(context.getContentResolver(), alarm.id).alert.toString());
		assertEquals(added, PreferenceControl.getAdditionalRingtoneList().join(","));

		// Picking entry 0 of the same ringtone list resets the alarm to the system default alarm
		// sound.
		click(ringtones, 0);
		assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, alarms.getAlarm(context.getContentResolver(), alarm.id).alert);
		// Row 1 now carries a remove button for the added file; pressing it empties the extra
		// list.
		ringtones.getAdapter().getView(1, null, ringtones).findViewById(R.id.removeButton).performClick();
		assertTrue(PreferenceControl.getAdditionalRingtoneList().isEmpty());
	}

	@Test
	public void alarmSettingsAreStoredForTheWidget() {
		putWidget(45);
		AlarmClockFragment list = openAlarmList(widgetAlarms(45).get(0));
		// The settings menu item opens the page tagged setting_alarm within the same activity.
		shadowOf(list.getActivity()).clickMenuItem(R.id.menu_item_settings);
		idle();
		PreferenceListFragment page = (PreferenceListFragment)
				list.getActivity().getSupportFragmentManager().findFragmentByTag("setting_alarm");
		ListView items = page.getListView();

		shadowOf(items).performItemClick(0);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
		idle();
		shadowOf(items).performItemClick(1);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		idle();
		shadowOf(items).performItemClick(2);
		idle();
		Dialog snooze = ShadowDialog.getLatestDialog();
		// The snooze preference uses a number picker dialog; 3 is stored as the string "3" once
		// the positive button confirms it.
		find(snooze.getWindow().getDecorView(), NumberPicker.class).setValue(3);
		((AlertDialog) snooze).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("-1", prefs(45).getString("auto_silence", null));
		assertEquals("2", prefs(45).getString("volume_button_setting", null));
		assertEquals("3", prefs(45).getString("snooze_duration", null));
		assertEquals("Never", page.findPreference("auto_silence").getSummary());
		assertEquals("Dismiss", page.findPreference("volume_button_setting").getSummary());
		assertEquals("3 minutes", page.findPreference("snooze_duration").getSummary());
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void alertScreenOfASquareWidgetLeavesTheGlowPadRoom() {
		// The alert screen is opened straight from an intent, with no alarm firing; only the
		// layout on a 320×470 dp screen is checked.
		putWidget(53);
		Intent alert = new Intent(context, CustomAlarmAlertFullScreen.class)
				.putExtra("intent.extra.alarm", widgetAlarms(53).get(0));
		CustomAlarmAlertFullScreen screen = Robolectric.buildActivity(CustomAlarmAlertFullScreen.class, alert).setup().get();
		idle();
		View clock = screen.findViewById(R.id.clockImage);
		View pad = screen.findViewById(R.id.glowpad_view);
		// The clock image must keep some height, and the pad must keep at least half its width as
		// height.
		assertTrue(clock.getHeight() > 0);
		// the targets on the pad's ring need room to be touched
		assertTrue(pad.getHeight() >= pad.getWidth() / 2);
	}

	// Rules ///////////////////////////////////////////////////////////////////////////////////////

	@Test
	public void theNextAlertIsTheNearestOneInSystemTimeOverWidgetsOfOtherOffsets() {
		putWidget(56, 57);
		prefs(56).edit().putLong("time_offset_sec", 5 * 3600).commit();
		// 16:00 on widget 56 is 11:00, and 12:00 on widget 57 is 12:00
		addAlarm(56, 16, 0, 0);
		// Widget 57 uses no offset, so its 12:00 is 12:00 system time; the earlier system time
		// wins whatever the order the alarms were added in.
		addAlarm(57, 12, 0, 0);
		assertEquals(at(1, 11, 0), alarmAlert().triggerAtTime);
	}

	@Test
	public void oneShotAlarmFollowsTheWidgetsOffset() {
		putWidget(46);
		prefs(46).edit().putLong("time_offset_sec", 2 * 3600).commit();
		// the widget shows 12:00: 11:00 is tomorrow
		addAlarm(46, 11, 0, 0);
		// 11:00 on the widget is 11:00 − 2h = 9:00 system time on the 2nd.
		assertEquals(at(2, 9, 0), alarmAlert().triggerAtTime);

		// the time page moves the clock to 9:00 and asks the widget to reconfigure
		prefs(46).edit().putLong("time_offset_sec", -3600).commit();
		// After the offset becomes -1h, the widget's 11:00 is 12:00 system time today, and the
		// reconfigure intent makes the provider reschedule it.
		new MyOwnCalendarProvider2_2().onReceive(context, PreferenceControl.getReconfigureIntent(context, 46,
				MyOwnCalendarProvider2_2.class.getName(), false));
		idle();
		assertEquals(at(1, 12, 0), alarmAlert().triggerAtTime);
	}

	@Test
	public void firedOneShotAlarmIsTurnedOffAndAWeekdayAlarmSkipsTheWeekend() {
		putWidget(54);
		Alarm once = addAlarm(54, 10, 30, 0);
		Alarm weekdays = addAlarm(54, 9, 0, 0x1f);
		// Firing at 10:30 is due only for the one-shot alarm; the alarm named weekdays does not
		// ring now.
		SystemClock.setCurrentTimeMillis(at(1, 10, 30));
		alarmManager.fireAlarm(alarmAlert());
		idle();
		assertFalse(alarms.getAlarm(context.getContentResolver(), once.id).enabled);
		assertTrue(alarms.getAlarm(context.getContentResolver(), weekdays.id).enabled);
		// the 1st is a Saturday
		assertEquals(at(3, 9, 0), alarmAlert().triggerAtTime);
	}

	@Test
	public void resetNextAlarmBroadcastSchedulesTheStoredAlarms() {
		putWidget(55);
		ContentValues values = new ContentValues();
		values.put(Alarm.Columns.HOUR, 11);
		values.put(Alarm.Columns.MINUTES, 0);
		values.put(Alarm.Columns.DAYS_OF_WEEK, Alarm.DaysOfWeek.EVERY_DAY);
		values.put(Alarm.Columns.ENABLED, 1);
		values.put(Alarm.Columns.WIDGET_ID, 55);
		// Inserting through the content resolver bypasses Alarms, so nothing is scheduled yet, as
		// the next assertion shows.
		context.getContentResolver().insert(Alarm.Columns.CONTENT_URI, values);
		assertNull(alarmAlert());

		// as MyOwnCalendarProvider.resetAlarm sends it
		context.sendBroadcast(new Intent("com.selrato.myowncalendar.RESET_NEXT_ALARM")
				.setPackage(context.getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 55));
		idle();
		// 11:00 every day with no offset is 11:00 today, one hour after "now".
		assertEquals(at(1, 11, 0), alarmAlert().triggerAtTime);
	}

	@Test
	public void alarmsOfWidgetsWithOtherOffsetsAreComparedOnTheSystemClock() {
		putWidget(51, 52);
		prefs(51).edit().putLong("time_offset_sec", 2 * 3600).commit();
		Alarm other = addAlarm(52, 11, 30, 0);
		// 12:45 on widget 51 is 10:45, before the other widget's 11:30
		addAlarm(51, 12, 45, 0);
		assertEquals(at(1, 10, 45), alarmAlert().triggerAtTime);
		// Adding a nearer alarm does not turn off the other widget's alarm; only the scheduled
		// alert changes.
		assertTrue(alarms.getAlarm(context.getContentResolver(), other.id).enabled);
	}

	@Test
	public void eachWidgetGetsADefaultAlarmAndOnlyLiveWidgetsRing() {
		putWidget(47, 48);
		// a later update adds none
		putWidget(47);
		// A second putWidget for 47 leaves it with its single default alarm.
		assertEquals(1, widgetAlarms(47).size());
		assertEquals(1, widgetAlarms(48).size());

		// an alarm left from a widget that has no view in this process
		addAlarm(49, 10, 10, 0);
		// The alarm at 10:10 is still in the future, yet no alert is set because widget 49 has no
		// view.
		assertNull(alarmAlert());

		Alarm alarm = addAlarm(47, 10, 20, 0);
		assertEquals(at(1, 10, 20), alarmAlert().triggerAtTime);
		// Deleting widget 47 removes its stored alarms and cancels the alert that was set for
		// 10:20.
		new MyOwnCalendarProvider2_2().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 47));
		idle();
		assertTrue(widgetAlarms(47).isEmpty());
		assertNull(alarms.getAlarm(context.getContentResolver(), alarm.id));
		assertNull(alarmAlert());
	}

	@Test
	public void alertScreenFollowsTheWidgetsVolumeButtonAndAutoSilence() {
		putWidget(50);
		// These are the widget's own settings, which the alert screen reads through the alarm's
		// widget.
		prefs(50).edit().putString("volume_button_setting", "1").putString("auto_silence", "5").commit();
		Intent alert = new Intent(context, CustomAlarmAlertFullScreen.class)
				.putExtra("intent.extra.alarm", widgetAlarms(50).get(0));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();

		CustomAlarmAlertFullScreen screen = Robolectric.buildActivity(CustomAlarmAlertFullScreen.class, alert).setup().get();
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		// With setting "1", volume up closes the screen and the last broadcast is a snooze.
		assertTrue(screen.isFinishing());
		assertEquals(UIReceiver.ACTION_SNOOZE, sent.get(sent.size() - 1).getAction());

		screen = Robolectric.buildActivity(CustomAlarmAlertFullScreen.class, alert).setup().get();
		// Advancing the main looper by five minutes matches auto_silence "5", so the screen closes
		// and the last broadcast is a dismiss.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertTrue(screen.isFinishing());
		assertEquals(UIReceiver.ACTION_DISMISS, sent.get(sent.size() - 1).getAction());
	}
}
