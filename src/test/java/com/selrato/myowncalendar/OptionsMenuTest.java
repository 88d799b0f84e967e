/*
 * Tests the toolbar options menu of the settings activity opened by tapping a widget: sharing,
 * reload, store page, feedback and exit. Each test places a widget with putWidget, opens its
 * settings with tapWidget and fires menu items by id. It then reads the started intents, the
 * broadcasts or the activity result through Robolectric shadows. Where an action needs an outside
 * app, install registers a fake activity that matches the intent, so the intent resolves.
 */
package com.selrato.myowncalendar;

import static com.selrato.myowncalendar.SettingsPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.SubMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

/** B11: the options menu of the settings a widget tap starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsMenuTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Runs SettingsPages.newProcess before every test, so no test starts from what an earlier
		// one left behind.
		newProcess();
	}

	/** An app of another package that takes the intents of the filter. */
	private void install(String name, IntentFilter filter) {
		// Registers an activity in a package built from the name and attaches the filter to it.
		// CATEGORY_DEFAULT is added because implicit intents passed to startActivity only resolve
		// to activities that declare it.
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
		pm.addActivityIfNotPresent(component);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(component, filter);
	}

	private static Menu menu(SettingFragmentActivity activity) {
		// The options menu belongs to the toolbar with the id action_bar.
		return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
	}

	@Test
	public void sharesTheTimeAndTheClockPng() throws Exception {
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("image/*");
		install("share", send);
		putWidget(701);
		SettingFragmentActivity activity = tapWidget(701);

		Menu menu = menu(activity);
		// Firing the share item first fills its submenu with the apps that take the share intent.
		// Only the fake "share" app is installed, so item 0 is that app.
		menu.performIdentifierAction(R.id.menu_item_share_action_provider_action_bar, 0);
		SubMenu targets = menu.findItem(R.id.menu_item_share_action_provider_action_bar).getSubMenu();
		targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);

		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.example.share", share.getComponent().getPackageName());
		// The shared text is the widget's current date-time string, followed by a hashtag line and
		// the store link.
		assertEquals(MyOwnCalendarProvider.getWidgetViewControl(701).calendar.getDateTimeString()
				+ " #WATASHI_CLOCK\nhttp://play.google.com/store/apps/details?id=com.selrato.myowncalendar",
				share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("image/png", share.getType());
		Bitmap png = BitmapFactory.decodeFile(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The attached PNG is rendered at the widget's width.
		assertEquals(MyOwnCalendarProvider.getWidgetViewControl(701).getWidgetSize().x, png.getWidth());
	}

	@Test
	public void reloadReconfiguresTheWidgetWithAPreview() {
		putWidget(702);
		SettingFragmentActivity activity = tapWidget(702);
		// Clears earlier broadcasts, so any reconfigure intent found after the reload was sent by
		// it.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

		menu(activity).performIdentifierAction(R.id.menu_reload, 0);

		assertTrue(reconfigure(702).getBooleanExtra("ShowPreview", false));
	}

	@Test
	public void storePageFeedbackAndExit() {
		putWidget(703);
		SettingFragmentActivity activity = tapWidget(703);
		Menu menu = menu(activity);

		menu.performIdentifierAction(R.id.menu_playstore, 0);
		// With activity checks off, the store intent is started even though no app handles the
		// market scheme.
		assertEquals(Uri.parse("market://details?id=com.selrato.myowncalendar"), shadowOf(activity).getNextStartedActivity().getData());
		// without a store app, the store's web page
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("http");
		install("browser", web);
		// With checks on, starting an intent that no activity resolves fails. The market URI then
		// has no handler, so the menu falls back to STORE_URI, which the fake browser takes.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu.performIdentifierAction(R.id.menu_playstore, 0);
		assertEquals(SettingFragmentActivity.STORE_URI, shadowOf(activity).getNextStartedActivity().getData());

		IntentFilter mail = new IntentFilter(Intent.ACTION_VIEW);
		mail.addDataScheme("mailto");
		install("mail", mail);
		// Feedback starts a mailto intent, which resolves to the fake mail app.
		menu.performIdentifierAction(R.id.menu_feedback, 0);
		assertEquals("mailto", shadowOf(activity).getNextStartedActivity().getData().getScheme());

		menu.performIdentifierAction(R.id.menu_exit, 0);
		// Exit finishes the activity with RESULT_OK.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
