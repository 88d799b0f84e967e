/*
 * Tests the app-launcher page. setUp installs four launchable apps in Robolectric's package
 * manager. Each test taps a cell of the clock preview, then picks an app from the list that
 * appears, and checks which app-launcherN keys land in the widget's preference file. The tests pin
 * down a rule on filled cells: a fourth cell given to another app is refused with an explanatory
 * dialog, and putting this app itself into a cell lets the fourth cell be filled.
 */
package com.selrato.myowncalendar.preference;

import static com.selrato.myowncalendar.SettingsPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** B10: the app launcher page, four cells over the clock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherPageTest {
	/**
	 * Application context, used both to install the apps and to read this app's package name and
	 * strings.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		newProcess();
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		// Each app gets a package, a Main activity and a MAIN/LAUNCHER intent filter, which is
		// what lets it appear in the page's app list.
		for (String app : new String[] { "alpha", "beta", "gamma", "delta" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = "org.example." + app;
			pm.installPackage(info);
			ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
			ActivityInfo activity = pm.addActivityIfNotPresent(main);
			activity.nonLocalizedLabel = app;
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(main, filter);
		}
	}

	/** A tap on the cell of the preview, then on the app's row of the list. */
	private static void pick(SettingsFragmentLauncher page, int cell, String app) {
		// Cell views are looked up by the resource names launcher1 to launcher4, so cell must be 1
		// to 4.
		View slot = page.getView().findViewById(page.getResources().getIdentifier("launcher" + cell, "id", page.getActivity().getPackageName()));
		// A down followed by an up at one point makes a tap, and the cell answers it by showing
		// the app list.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			long now = SystemClock.uptimeMillis();
			slot.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
		}
		ListView list = (ListView) page.getView().findViewById(R.id.appListView);
		ListAdapter adapter = list.getAdapter();
		// Rows are matched by package name rather than position because the list order comes from
		// the package manager; an app missing from the list fails the test.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((ActivityInfo) adapter.getItem(i)).packageName.equals(app)) {
				// performItemClick needs a row view, so one is built from the adapter. idle then
				// lets posted work such as storing the choice or showing a dialog run.
				list.performItemClick(adapter.getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no app " + app);
	}

	@Test
	public void picksAppsForTheCellsOfTheWidget() {
		putWidget(601);
		SettingFragmentActivity activity = tapWidget(601);
		SettingsFragmentLauncher page = openPage(activity, "subcategory_applauncher");

		pick(page, 1, "org.example.alpha");
		pick(page, 2, "org.example.beta");
		pick(page, 3, "org.example.gamma");
		// Cell 2's choice is stored as the package name under app-launcher2.
		assertEquals("org.example.beta", prefs(601).getString("app-launcher2", null));
		pick(page, 4, "org.example.delta");
		// The fourth app is refused with a dialog explaining the rule, and nothing is stored for
		// cell 4.
		assertTrue(shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
				context.getString(R.string.explaination_at_least_one_setting)));
		assertFalse(prefs(601).contains("app-launcher4"));
	}

	@Test
	public void theRuleCountsStoredCellsAndThisAppFreesACell() {
		putWidget(602);
		SettingFragmentActivity activity = tapWidget(602);
		SettingsFragmentLauncher page = openPage(activity, "subcategory_applauncher");
		pick(page, 1, "org.example.alpha");
		pick(page, 2, "org.example.beta");
		pick(page, 3, "org.example.gamma");

		// Reopening the page reloads the cells from storage, so the refusal below shows that the
		// rule counts stored cells, not only picks made on one page instance.
		page = openPage(activity, "subcategory_applauncher");
		pick(page, 4, "org.example.delta");
		assertFalse(prefs(602).contains("app-launcher4"));
		// Putting this app into cell 1 replaces alpha there, and afterwards the fourth pick is
		// accepted.
		pick(page, 1, context.getPackageName());
		pick(page, 4, "org.example.delta");
		assertEquals(context.getPackageName(), prefs(602).getString("app-launcher1", null));
		assertEquals("org.example.delta", prefs(602).getString("app-launcher4", null));
	}
}
