package com.selrato.alarm;

import static com.selrato.alarm.AlarmsTest.addAlarm;
import static com.selrato.alarm.AlarmsTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.selrato.alarm.app.AlarmAlertFullScreen;
import com.selrato.alarm.app.AlarmAppImpl;
import com.selrato.alarm.service.UIReceiver;
import com.selrato.common.R;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.widget.multiwaveview.GlowPadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = AlarmAppImpl.class, instrumentedPackages = "com.selrato.alarm")
public class AlarmAlertTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private ShadowAlarmManager alarmManager;

	@Before
	public void setUp() {
		SystemClock.setCurrentTimeMillis(at(1, 10, 0));
		alarmManager = shadowOf((AlarmManager) context.getSystemService(AlarmManager.class));
	}

	@Test
	public void firedAlarmOpensAlertScreenAndTurnsOffWhenItDoesNotRepeat() {
		Alarm once = addAlarm(context, 10, 30, 0);
		Alarm daily = addAlarm(context, 12, 0, Alarm.DaysOfWeek.EVERY_DAY);

		SystemClock.setCurrentTimeMillis(at(1, 10, 30));
		alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(AlarmAppImpl.sAlartScreenClass.getName(), started.getComponent().getClassName());
		Alarm shown = started.getParcelableExtra("intent.extra.alarm");
		assertEquals(once.id, shown.id);
		assertFalse(AlarmAppImpl.getAlarmInstance().getAlarm(context.getContentResolver(), once.id).enabled);
		assertTrue(AlarmAppImpl.getAlarmInstance().getAlarm(context.getContentResolver(), daily.id).enabled);
		assertEquals(at(1, 12, 0), alarmManager.peekNextScheduledAlarm().triggerAtTime);
	}

	/** Drags the glow pad's handle from its centre onto a target. */
	private static void drag(GlowPadView pad, int target) {
		float x = pad.getWidth() / 2f;
		float y = pad.getHeight() / 2f;
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE,
				pad.getTargetX(target), pad.getTargetY(target), 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP,
				pad.getTargetX(target), pad.getTargetY(target), 0));
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void snoozeOnAlertScreenRingsAgainAfterSnoozeLengthAndDismissEndsIt() {
		MultiPreferences.getSharedPreference(context, 1).edit().putString("snooze_duration", "5").commit();
		Alarm alarm = addAlarm(context, 10, 0, Alarm.DaysOfWeek.EVERY_DAY);
		assertEquals(at(2, 10, 0), alarmManager.peekNextScheduledAlarm().triggerAtTime);

		AlarmAlertFullScreen screen = Robolectric.buildActivity(AlarmAlertFullScreen.class,
				new Intent().putExtra("intent.extra.alarm", alarm)).setup().get();
		GlowPadView pad = (GlowPadView) screen.findViewById(R.id.glowpad_view);
		drag(pad, AlarmAlertFullScreen.TARGET_SNOOZE);
		assertTrue(screen.isFinishing());
		Intent snooze = lastBroadcast();
		assertEquals(UIReceiver.ACTION_SNOOZE, snooze.getAction());
		assertEquals(UIReceiver.class.getName(), snooze.getComponent().getClassName());

		long now = ShadowSystem.currentTimeMillis();
		new UIReceiver().onReceive(context, snooze);
		assertEquals(now + 5 * 60 * 1000, alarmManager.peekNextScheduledAlarm().triggerAtTime);
		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		screen = Robolectric.buildActivity(AlarmAlertFullScreen.class,
				new Intent().putExtra("intent.extra.alarm", alarm)).setup().get();
		drag((GlowPadView) screen.findViewById(R.id.glowpad_view), AlarmAlertFullScreen.TARGET_DISMISS);
		assertEquals(UIReceiver.ACTION_DISMISS, lastBroadcast().getAction());
		new UIReceiver().onReceive(context, lastBroadcast());
		assertEquals(at(2, 10, 0), alarmManager.peekNextScheduledAlarm().triggerAtTime);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}
