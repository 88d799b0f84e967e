package com.selrato.myowncalendar.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TimePickerPreferenceTest {

	@Test
	@SuppressWarnings("deprecation")
	public void pickedTimeIsStoredAsMinutes() {
		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final PreferenceManager manager = new PreferenceManager(activity, 0);
		final PreferenceScreen screen = manager.createPreferenceScreen(activity);
		final TimePickerPreference pref = new TimePickerPreference(activity, Robolectric.buildAttributeSet().build());
		pref.setKey("func-screenfilter-begin-time");
		screen.addPreference(pref);
		pref.getView(null, new FrameLayout(activity)); // binding sets the click listener

		pref.performClick(screen);
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		final TimePicker picker = (TimePicker) shadowOf(dialog).getView();
		picker.setCurrentHour(7);
		picker.setCurrentMinute(30);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(7 * 60 + 30, pref.getSharedPreferences().getInt("func-screenfilter-begin-time", -1));
		assertEquals("07:30", pref.getSummary());
	}
}
