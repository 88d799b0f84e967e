/*
 * Static helpers the settings tests build on, each acting for either the user or the system.
 * putWidget binds ids and delivers the update broadcast as a host would, and open also resets
 * process-wide statics and starts SettingFragmentActivity from the widget's click intent. menu,
 * openPage and click tap list rows, while runReconfigure and runUpdateService run the update
 * service as the system would. After each action, idle drains the paused main looper so callers
 * can assert at once. Preferences are kept per widget id and read through MultiPreferences.
 */
package com.selrato.myowncalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import com.selrato.myowncalendar.widget.WidgetViewControl;
import android.widget.Button;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.app.Application;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.preference.PreferenceListFragment;
import com.selrato.myowncalendar.function.FunctionBase;
import com.selrato.myowncalendar.function.FunctionHandler;
import com.selrato.myowncalendar.preference.PreferenceControl;
import com.selrato.myowncalendar.widget.SelectSettingDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The user's way into the settings pages: a widget on the home screen (bound as the host does),
 * a tap on it, then a row of the drawer menu. Each test uses its own widget ids: the provider keeps
 * its views in a static map for the whole process.
 */
public final class SettingsPages {
	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private SettingsPages() {
	}

	/**
	 * Static state a new process starts without: the app-wide preferences of an earlier test's
	 * application, the function handler made with it, croutons queued by earlier activities.
	 */
	public static void newProcess() {
		// Clearing commonPreferences makes the next access read from the current test's
		// application. Clearing functionHandler makes the provider build a new one, and an empty
		// mFunctions array keeps functions registered by an earlier handler from carrying over.
		Crouton.cancelAllCroutons();
		ReflectionHelpers.setStaticField(PreferenceControl.class, "commonPreferences", null);
		ReflectionHelpers.setStaticField(MyOwnCalendarProvider.class, "functionHandler", null);
		ReflectionHelpers.setStaticField(FunctionHandler.class, "mFunctions", new SparseArray<FunctionBase>());
	}

	public static void idle() {
		// Runs every task already due on the main looper without advancing its clock; delayed
		// tasks stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static SharedPreferences prefs(int id) {
		// Each widget id has its own preference file, separate from the app's default preferences.
		return MultiPreferences.getSharedPreference(RuntimeEnvironment.getApplication(), id);
	}

	/**
	 * The host binds the ids to the 2x2 provider (sizes of widget_provider_2_2) and updates them in
	 * one broadcast; returns the first one's view.
	 */
	public static WidgetViewControl putWidget(int... ids) {
		// Each id is bound in the shadow AppWidgetManager before the broadcast so that the
		// provider finds it bound. The update for all ids goes straight to onReceive in a single
		// intent, and the control for ids[0] is returned, so an empty array throws.
		final Context context = RuntimeEnvironment.getApplication();
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(context, MyOwnCalendarProvider2_2.class);
		info.minWidth = 146;
		info.minHeight = 146;
		for (int id : ids) {
			shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(id, info);
		}
		new MyOwnCalendarProvider2_2().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(info.provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		idle();
		return MyOwnCalendarProvider.getWidgetViewControl(ids[0]);
	}

	/** The last reconfigure broadcast sent for the widget, or null. */
	public static Intent reconfigure(int id) {
		// Scans every broadcast sent so far and keeps the last match. A broadcast without the id
		// extra reads as 0 and so matches only id 0.
		Intent last = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.selrato.myowncalendar.reconfigure".equals(i.getAction()) && i.getIntExtra("appWidgetId", 0) == id) {
				last = i;
			}
		}
		return last;
	}

	/** The system's part: runs the update service for each start request sent to it. */
	public static void runUpdateService() {
		Intent service;
		// Drains the queue of start requests, running each one in a freshly created
		// MyClockUpdateService with start id 1, then drains the looper once all have run.
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildService(MyOwnCalendarProvider.MyClockUpdateService.class, service).create().startCommand(0, 1);
		}
		idle();
	}

	/** The settings the last tapWidget started. */
	public static ActivityController<SettingFragmentActivity> settings;

	/** A tap on the widget: the settings start with the widget's click intent. Background tasks run at once. */
	public static SettingFragmentActivity tapWidget(int id) {
		// Makes AsyncTasks run on the calling thread as soon as they are executed, so their
		// results are in place when the activity setup returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent click = MyOwnCalendarProvider.getWidgetViewControl(id).getClickIntent();
		settings = Robolectric.buildActivity(SettingFragmentActivity.class, click).setup();
		idle();
		return settings.get();
	}

	/** Opens the drawer and taps the menu row of the key; returns the page it shows. */
	@SuppressWarnings("unchecked")
	public static <F extends Fragment> F openPage(SettingFragmentActivity activity, String key) {
		// The drawer is opened before the menu row is tapped; the menu fragment is looked up by
		// its tag.
		activity.openDrawer();
		click((PreferenceListFragment) activity.getSupportFragmentManager().findFragmentByTag("settings_menu"), key);
		// The cast is unchecked, so a wrong F only fails with ClassCastException where the caller
		// assigns the result.
		return (F) activity.getSupportFragmentManager().findFragmentByTag("submenu_fragment");
	}

	/** Taps the row of the preference in the page's list; returns the row. */
	public static View click(PreferenceListFragment page, String key) {
		// The adapter's items are the Preference objects themselves, so the row is found by
		// identity. A row view is built so that performItemClick has one to pass. If the key is
		// not among the list's rows, AssertionError is thrown.
		Preference pref = page.findPreference(key);
		ListView list = page.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				View row = adapter.getView(i, null, list);
				list.performItemClick(row, i, adapter.getItemId(i));
				idle();
				return row;
			}
		}
		throw new AssertionError("no row for " + key);
	}

	/** Save as: the name typed into the dialog, then OK; returns the next dialog shown, if any. */
	public static AlertDialog saveAs(PreferenceListFragment page, String name) {
		// After OK, the latest alert dialog is compared by identity with the one just filled; if
		// it is the same, no further dialog appeared and null is returned.
		click(page, "pref_key_save_as");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
		return next == dialog ? null : next;
	}

	/** Whether a text view under v shows the text (e.g. a crouton in the activity). */
	public static boolean shows(View v, String text) {
		// Requires the whole text to match, unlike SettingsTimePageTest.find, which matches part
		// of a text.
		if (v instanceof TextView) {
			return text.contentEquals(((TextView) v).getText());
		}
		// The instanceof test in the loop condition ends the loop at once for views that have no
		// children.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** Pages through the select-setting dialog shown under the tag to the entry of the title; returns its page. */
	public static View pageTo(SettingFragmentActivity activity, String tag, String title) {
		// Rewinds to item 0 with the left arrow, then steps right at most count times, comparing
		// each page's name. instantiateItem at the current position yields that page's fragment.
		// If no page has the title, AssertionError is thrown.
		SelectSettingDialog dialog = (SelectSettingDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
		ViewPager pager = (ViewPager) dialog.getView().findViewById(R.id.view_pager);
		while (pager.getCurrentItem() > 0) {
			dialog.getView().findViewById(R.id.imageLeftArrow).performClick();
			idle();
		}
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			SelectSettingDialog.WidgetImageFragment page = (SelectSettingDialog.WidgetImageFragment)
					pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
			if (title.equals(page.getName())) {
				return page.getView();
			}
			dialog.getView().findViewById(R.id.imageRightArrow).performClick();
			idle();
		}
		throw new AssertionError("no page " + title);
	}

	/** Chooses the entry of the title in the select-setting dialog, then OK. */
	public static void choose(SettingFragmentActivity activity, String tag, String title) {
		// The OK button is in the dialog's root view, outside the page view that pageTo returns.
		View root = pageTo(activity, tag, title).getRootView();
		root.findViewById(R.id.dialog_button_ok).performClick();
		idle();
	}

	/** A finished (wizard done) widget bound by the host; the settings opened from its click intent. */
	public static SettingFragmentActivity open(final int id) {
		// The success flag is committed before the activity starts so that it reads the widget as
		// finished. Clearing the started services afterwards means runReconfigure sees only
		// requests sent after the settings opened.
		newProcess();
		final Intent click = putWidget(id).getClickIntent();
		MultiPreferences.getSharedPreference(RuntimeEnvironment.getApplication(), id).edit()
				.putBoolean("widget_init_success", true).commit();
		final SettingFragmentActivity activity = Robolectric.buildActivity(SettingFragmentActivity.class, click).setup().get();
		idle();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		return activity;
	}

	/** The page shown in the content pane. */
	@SuppressWarnings("unchecked")
	public static <F extends Fragment> F page(final SettingFragmentActivity activity) {
		// Whatever fragment currently fills the content pane.
		return (F) activity.getSupportFragmentManager().findFragmentById(R.id.contentPane);
	}

	/** A tap on an entry of the drawer's settings menu. */
	public static <F extends Fragment> F menu(final SettingFragmentActivity activity, final String key) {
		// Unlike openPage, this does not open the drawer; the menu fragment's rows are clicked
		// directly.
		click((PreferenceListFragment) activity.getSupportFragmentManager().findFragmentByTag("settings_menu"), key);
		return page(activity);
	}

	/** The button in the preference's row. */
	public static Button button(final PreferenceListFragment page, final String key) {
		// Preference.getView with no convertView builds a new row for the preference, parented to
		// the page's view, and its preferenceButton is returned for clicking.
		return page.findPreference(key).getView(null, (ViewGroup) page.getView()).findViewById(R.id.preferenceButton);
	}

	/** A horizontal swipe of dx pixels over 100 ms. */
	public static void swipe(final View v, final float dx) {
		// Five events 25 ms apart: down, three moves, up, so the gesture spans 100 ms at y = 100.
		// A rightward swipe starts at x = 20, and a leftward one starts at 20 − dx so that it ends
		// at 20; for example, dx = −200 runs from 220 to 20 in steps of 50.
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
	public static Intent runReconfigure(final int id) {
		// Idling first lets the broadcast reach the provider and record its service start. Only
		// the next queued start is checked, and it must carry RECONFIGURE_ACTION and this id.
		// After the service has run, the queue is cleared so that the next call sees only new
		// requests.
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
