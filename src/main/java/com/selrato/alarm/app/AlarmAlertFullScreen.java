/*
 * Rings a delivered alarm over the lock screen until the user acts or auto silence fires. onCreate
 * reads the alarm and the widget's settings, starts a looping player on the alarm stream and
 * schedules dismissal. Every exit goes through sendToUIReceiver, which stops the sound, cancels
 * the pending auto silence and hands the alarm to the UI receiver class from AlarmAppImpl. The
 * refresh receiver stays registered from onCreate to onDestroy so subclasses can redraw a widget
 * clock through refreshClock.
 */
package com.selrato.alarm.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.selrato.alarm.Alarm;
import com.selrato.alarm.service.UIReceiver;
import com.selrato.common.R;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.LogUtil;
import com.selrato.common.widget.multiwaveview.GlowPadView;

/**
 * The screen of a ringing alarm (extra "intent.extra.alarm"): rings the alarm's sound until the
 * user snoozes or dismisses it on the glow pad (or with the volume keys, as the widget's settings
 * say), or until the auto silence time has passed.
 */
public class AlarmAlertFullScreen extends Activity implements GlowPadView.OnTriggerListener {

	private static final String TAG = "AlarmAlertFullScreen";
	/** sent within the package after each minute tick of a widget */
	public static final String REFRESH_ACTION = "com.selrato.myowncalendar.REFRESH";
	/**
	 * Glow pad target indexes, in the order setTargets receives the snooze and dismiss texts.
	 */
	public static final int TARGET_SNOOZE = 0;
	public static final int TARGET_DISMISS = 1;

	protected Alarm mAlarm;
	private SharedPreferences mWidgetPreferences;
	private MediaPlayer mPlayer;
	private final Handler mHandler = new Handler();

	/**
	 * Runs on the main thread through mHandler. stopRinging removes it, so it cannot fire after
	 * the user acts.
	 */
	private final Runnable mAutoSilence = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshClock();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAlarm = getIntent().getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
		// Shows the screen over the keyguard, wakes the display and keeps it on while ringing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(getLayoutResId());
		GlowPadView glowPad = (GlowPadView) findViewById(R.id.glowpad_view);
		if (glowPad != null) {
			glowPad.setTargets(getString(R.string.alarm_alert_snooze_text),
					getString(R.string.alarm_alert_dismiss_text));
			glowPad.setOnTriggerListener(this);
		}
		// Registered before the null check so that the unregister in onDestroy always has a
		// matching register, even when finish is called below.
		registerReceiver(mRefreshReceiver, new IntentFilter(REFRESH_ACTION));
		if (mAlarm == null) {
			LogUtil.e(TAG, "no alarm in the intent");
			finish();
			return;
		}
		// Settings of the alarm's own widget; they stay null when there is no alarm, and the key
		// handling checks for that.
		mWidgetPreferences = MultiPreferences.getSharedPreference(this, mAlarm.widget_id);
		startRinging();
		// The setting is a string of minutes. Example: "10" posts dismissal after 600,000 ms; 0 or
		// less turns auto silence off.
		int autoSilenceMinutes = Integer.parseInt(mWidgetPreferences.getString("auto_silence", "10"));
		if (autoSilenceMinutes > 0) {
			mHandler.postDelayed(mAutoSilence, autoSilenceMinutes * 60 * 1000L);
		}
	}

	/**
	 * Subclasses may return another layout; the glow pad is optional in it.
	 */
	protected int getLayoutResId() {
		return R.layout.custom_alarm_alert;
	}

	/** Called after each minute tick of the widgets: redraw what shows the widget's clock. */
	protected void refreshClock() {
	}

	private void startRinging() {
		try {
			mPlayer = new MediaPlayer();
			// Any failure, such as an unreadable sound uri, is only logged. The screen stays up
			// silent and can still be snoozed or dismissed.
			mPlayer.setDataSource(this, mAlarm.alert);
			mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mPlayer.setLooping(true);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			LogUtil.e(TAG, "can't play " + mAlarm.alert, e);
		}
	}

	private void stopRinging() {
		// Runs even when there is no player, so auto silence is cancelled on every exit.
		mHandler.removeCallbacks(mAutoSilence);
		if (mPlayer != null) {
			try {
				// stop throws IllegalStateException when prepare failed. The player is still
				// released, and then set to null so later calls do nothing.
				mPlayer.stop();
			} catch (IllegalStateException e) {
				// it never started
			}
			mPlayer.release();
			mPlayer = null;
		}
	}

	/** Tells the UI receiver to snooze or dismiss the alarm, and closes the screen. */
	private void sendToUIReceiver(String action) {
		// Stops the sound first, because finish only ends the activity later.
		stopRinging();
		if (mAlarm != null) {
			// An explicit intent to the configured class; the alarm travels as a Parcelable extra.
			sendBroadcast(new Intent(this, AlarmAppImpl.sAlartUIReceiverClass).setAction(action)
					.putExtra(Alarms.ALARM_INTENT_EXTRA, mAlarm));
		}
		finish();
	}

	private void snooze() {
		sendToUIReceiver(UIReceiver.ACTION_SNOOZE);
	}

	private void dismiss() {
		sendToUIReceiver(UIReceiver.ACTION_DISMISS);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// "0" leaves the keys to the system, "1" snoozes and "2" dismisses
				String setting = mWidgetPreferences == null ? "0"
						: mWidgetPreferences.getString("volume_button_setting", "0");
				if ("0".equals(setting)) {
					break;
				}
				// Both the press and the release are consumed, but only the release acts, so one
				// press snoozes or dismisses exactly once.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if ("1".equals(setting)) {
						snooze();
					} else {
						// Any setting other than "0" and "1" dismisses.
						dismiss();
					}
				}
				return true;
			default:
				break;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		// the alarm is only left by snooze or dismiss
	}

	@Override
	protected void onDestroy() {
		// Safe to repeat after snooze or dismiss, which have already released the player.
		stopRinging();
		unregisterReceiver(mRefreshReceiver);
		super.onDestroy();
	}

	// GlowPadView.OnTriggerListener ///////////////////////////////////////////////////////////////
	@Override
	public void onTrigger(View v, int target) {
		if (target == TARGET_SNOOZE) {
			snooze();
		} else if (target == TARGET_DISMISS) {
			dismiss();
		}
	}
}
