package com.selrato.myowncalendar;

import static com.selrato.myowncalendar.SettingsPages.putWidget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.selrato.myowncalendar.preference.SettingsFragmentTime;
import com.selrato.myowncalendar.widget.WidgetViewControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The app's entry points: a widget put on the home screen, then a tap on it. Each test uses its
 * own widget id: the provider keeps its views in a static map for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void updateDrawsTheClockIntoTheWidgetAndSchedulesTheTick() {
		WidgetViewControl control = putWidget(21);

		ImageView time = (ImageView) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(21)
				.findViewById(R.id.WidgetViewTime);
		Bitmap clock = ((BitmapDrawable) time.getDrawable()).getBitmap();
		assertEquals(control.getWidgetSize().x, clock.getWidth());
		assertEquals(control.getWidgetSize().y, clock.getHeight());
		int text = 0;
		for (int x = 0; x < clock.getWidth(); x++) {
			for (int y = 0; y < clock.getHeight(); y++) {
				if (Color.red(clock.getPixel(x, y)) > 200) {
					text++;
				}
			}
		}
		assertTrue("time and date are drawn: " + text, text > 300);

		ShadowAlarmManager.ScheduledAlarm tick = shadowOf(
				(AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Intent service = shadowOf(tick.operation).getSavedIntent();
		assertEquals(MyOwnCalendarProvider.MyClockUpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals(21, service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void tapOnTheWidgetOpensTheSettingsOnTheTimePage() {
		Intent click = putWidget(22).getClickIntent();

		SettingFragmentActivity activity = Robolectric.buildActivity(SettingFragmentActivity.class, click).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(22, activity.getWidgetId());
		SettingsFragmentTime page = (SettingsFragmentTime) activity.getSupportFragmentManager().findFragmentByTag("list_fragment");
		assertNotNull(page.findPreference("time_offset_sec"));
		assertTrue(page.getListView().getCount() > 0);
	}
}
