package com.selrato.myowncalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.preference.PreferenceListFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The settings opened from a widget, as a tap on it does, and the taps the tests make on them. */
final class SettingsTestSupport {
	private SettingsTestSupport() {
	}

	/** A finished (wizard done) widget bound by the host; the settings opened from its click intent. */
	static SettingFragmentActivity open(final int id) {
		final Intent click = new AppStartTest().putWidget(id).getClickIntent();
		MultiPreferences.getSharedPreference(RuntimeEnvironment.getApplication(), id).edit()
				.putBoolean("widget_init_success", true).commit();
		final SettingFragmentActivity activity = Robolectric.buildActivity(SettingFragmentActivity.class, click).setup().get();
		idle();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page shown in the content pane. */
	@SuppressWarnings("unchecked")
	static <F extends Fragment> F page(final SettingFragmentActivity activity) {
		return (F) activity.getSupportFragmentManager().findFragmentById(R.id.contentPane);
	}

	/** A tap on an entry of the drawer's settings menu. */
	static <F extends Fragment> F menu(final SettingFragmentActivity activity, final String key) {
		click((PreferenceListFragment) activity.getSupportFragmentManager().findFragmentByTag("settings_menu"), key);
		return page(activity);
	}

	/** A tap on the row of the preference. */
	static View click(final PreferenceListFragment page, final String key) {
		final Preference pref = page.findPreference(key);
		final ListView list = (ListView) page.getView();
		final ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				final View row = adapter.getView(i, null, list);
				list.performItemClick(row, i, adapter.getItemId(i));
				idle();
				return row;
			}
		}
		throw new AssertionError("no row for " + key);
	}

	/** The button in the preference's row. */
	static Button button(final PreferenceListFragment page, final String key) {
		return page.findPreference(key).getView(null, (ViewGroup) page.getView()).findViewById(R.id.preferenceButton);
	}

	/** A horizontal swipe of dx pixels over 100 ms. */
	static void swipe(final View v, final float dx) {
		final long t = SystemClock.uptimeMillis();
		final float x = dx > 0 ? 20 : 20 - dx;
		for (int i = 0; i <= 4; i++) {
			final int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			final MotionEvent ev = MotionEvent.obtain(t, t + 25 * i, action, x + dx * i / 4, 100, 0);
			v.dispatchTouchEvent(ev);
			ev.recycle();
		}
		idle();
	}

	/**
	 * The reconfigure broadcast has reached the widget's provider when it has started the update
	 * service for the widget; the service is then run as the system would, which redraws the widget.
	 */
	static Intent runReconfigure(final int id) {
		idle();
		final Application app = RuntimeEnvironment.getApplication();
		final Intent service = shadowOf(app).getNextStartedService();
		assertNotNull("reconfigure reached no provider", service);
		assertEquals(MyOwnCalendarProvider.MyClockUpdateService.RECONFIGURE_ACTION, service.getAction());
		assertEquals(id, service.getIntExtra("appWidgetId", 0));
		Robolectric.buildService(MyOwnCalendarProvider.MyClockUpdateService.class, service).create().startCommand(0, 1);
		shadowOf(app).clearStartedServices();
		return service;
	}
}
